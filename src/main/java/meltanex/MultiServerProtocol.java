/*
 * Serves the requests arriving on one client connection. processInput decodes a type-1 message as
 * UTF-8 JSON, keeps it in jsonObj and picks handlers by the "request" field; every handler reads
 * its parameters from that shared object. Replies use three encodings on the same socket: framed
 * messages (length, type, payload), bare DataOutputStream values (writeUTF, writeInt,
 * writeBoolean), and Java serialization through oOut/oInp. Session fields (user id, type, login,
 * active assignment, timer) are set by the login handlers and the assignment handlers. Other
 * connections are reached through client.getServer(), which is used to push status updates to
 * teachers and students.
 */
package meltanex;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MultiServerProtocol {

    /**
     * Raw socket input. din reads from it directly, and oInp also reads from it once
     * setObjectInputStream has run, so the two readers share one byte stream and must not be used
     * for the same message.
     */
    private InputStream sin;
    /**
     * Raw socket output shared by dout, bout and oOut. All four end in the same stream, so bytes
     * appear on the wire in the order the writes happen, except that bout holds its bytes until it
     * is flushed.
     */
    private OutputStream sout;
    private DataInputStream din;
    private DataOutputStream dout;
    /**
     * oOut and oInp stay null until checkServerLogin answers with a positive id. Every handler
     * that writes or reads serialized objects therefore needs a successful checkServerLogin
     * earlier on the same connection.
     */
    private ObjectOutputStream oOut;
    private ObjectInputStream oInp;
    private BufferedOutputStream bout;
    /**
     * Holds the request being handled. processInput sets it before dispatch and clears and nulls
     * it afterwards, so handlers may only read it during their own call.
     */
    private JSONObject jsonObj;
    /**
     * Holds the running assignment of a student connection. requestAssignmentLessons creates it
     * and lessonStateChanged adds journal entries to it. finishAssignment and
     * resetStudentAssignments save or discard it, and teacher connections replace it through
     * setActiveAssignment.
     */
    private ActiveAssignment activeAssignment;
    /**
     * Starts at -1, but the constructor sets it to 0 at once. It only becomes a real database id
     * after requestAuthorisation or checkServerLogin succeeds.
     */
    private int currentUserId = -1;
    private String userLogin, userType;
    private MultiServerThread client;
    /**
     * Holds at most one pending time-limit timer for this connection. setTaskTimer replaces it,
     * and finishAssignment and resetStudentAssignments cancel it and set it back to null.
     */
    private Timer timer;
    private static final Logger logger = Logger.getLogger("user_protocol_dm");
    /**
     * Set to true once a login is approved. It is exposed through isReadyToRecieve and
     * setReadyToRecieve.
     */
    private boolean readyToRecieve = false;

    /**
     * A single parser that is reused for every incoming request on this connection.
     */
    private JSONParser parser;

    /**
     * Wraps the socket streams and sets a read timeout for the socket. The timeout comes from the
     * clientTimeout property and defaults to 60000 ms; a blocking read that waits longer than that
     * throws instead of hanging.
     */
    public MultiServerProtocol(InputStream sin, OutputStream sout, MultiServerThread client) throws SocketException {
        this.sin = sin;
        this.sout = sout;
        din = new DataInputStream(sin);
        dout = new DataOutputStream(sout);
        // bout buffers its writes, so the methods that use it call flush right after writing.
        // Otherwise a framed reply could sit in the buffer while later dout or sout writes reach
        // the client first.
        bout = new BufferedOutputStream(sout);
        this.currentUserId = 0;
        this.userType = "";
        this.client = client;
        this.client.getSocket().setSoTimeout(Props.getInt("clientTimeout", 60000));
        parser = new JSONParser();
    }

    /**
     * Only messageType 1 carries a JSON request. Any other message type skips dispatch entirely.
     * Within type 1, lessonStateChanged and requestForSwf return early after clearing jsonObj.
     * Every other request runs through the whole chain of checks and is cleared once at the end.
     */
    public void processInput(byte[] data, int messageType) throws ParseException, IOException, SQLException, ProtocolProcessException, Exception {

        if (messageType == 1) {
            // "UTF8" is the Java alias for UTF-8. The payload bytes are dropped at once because
            // only the decoded string is needed from here on.
            String requestString = new String(data, "UTF8");
            data = null;
            // Any request text that contains the quoted word ping is not written to the debug log.
            if (!requestString.contains("\"ping\"")) {
                logger.debug("обработка запроса..." + requestString);
            }
            jsonObj = (JSONObject) parser.parse(requestString);
            requestString = null;
            // The request name is taken from the "request" key. If the name is empty, processing
            // ends with no reply.
            String request = jsonObj.get("request").toString();
            if (request == null || request.isEmpty()) {
                return;
            }
            // These two branches clear jsonObj themselves and return. The checks after them run in
            // turn, and because the names differ, at most one handler runs for each message.
            if (request.equalsIgnoreCase("lessonStateChanged")) {
                lessonStateChanged();
                jsonObj.clear();
                jsonObj = null;
                return;
            }
            if (request.equalsIgnoreCase("requestForSwf")) {
                sendFile();
                jsonObj.clear();
                jsonObj = null;
                return;
            }
            // From here on the checks are independent if statements, not else-if. A handler that
            // throws skips every later check and the final clear.
            if (request.equalsIgnoreCase("requestForThumb")) {
                sendThumb();
            }
            // The requests "authorisation" and "reauthorisation" both lead to the same login
            // handler.
            if (request.equalsIgnoreCase("authorisation")) {
                requestAuthorisation();
            }
            if (request.equalsIgnoreCase("reauthorisation")) {

                requestAuthorisation();
            }

            if (request.equalsIgnoreCase("requestForCustomThumb")) {
                sendCustomThumb(jsonObj);
            }
            if (request.equalsIgnoreCase("requestForIcon")) {
                sendIcon(jsonObj);
            }
            if (request.equalsIgnoreCase("sendTreeFile")) {
                sendTreeFile();
            }
            if (request.equalsIgnoreCase("searchRequest")) {
                sendFoundPrewievsInfo(jsonObj);
            }
            if (request.equalsIgnoreCase("newAssignment")) {
                createNewAssignment();
            }
            if (request.equalsIgnoreCase("deleteAssignment")) {
                deleteAssignment();
            }
            if (request.equalsIgnoreCase("copyAssignment")) {
                copyAssignment();
            }
            if (request.equalsIgnoreCase("deleteLessonFromAss")) {
                deleteLessonFromAss();
            }
            if (request.equalsIgnoreCase("addLessonToAss")) {
                addLessonToAssignment();
            }
            if (request.equalsIgnoreCase("renameAssignment")) {
                renameAssignment();
            }
            if (request.equalsIgnoreCase("rearrangeLessons")) {
                rearrangeLessons();
            }
            if (request.equalsIgnoreCase("rearrangeAssignments")) {
                rearrangeAssignments();
            }
            if (request.equalsIgnoreCase("archiveAssignment")) {
                archiveAssignment();
            }
            if (request.equalsIgnoreCase("saveTaskProperties")) {
                changeAssignmentSettings();
            }
            if (request.equalsIgnoreCase("deleteCustomResource")) {
                deleteCustomResource();
            }

            // The client must send this name spelled with the triple "s" for the branch to match.
            if (request.equalsIgnoreCase("deleteAssignedAsssignment")) {
                deleteAssignedAsssignment();
            }
            if (request.equalsIgnoreCase("assignAssignment")) {
                assignAssignment();

            }
            if (request.equalsIgnoreCase("requestAssignmentLessons")) {
                requestAssignmentLessons();
            }

            if (request.equalsIgnoreCase("finishAssignment")) {
                finishAssignment();
            }

            // The journal requests must be sent with these exact spellings; the match ignores
            // case.
            if (request.equalsIgnoreCase("studentsJuornal")) {
                studentJuornal();
            }

            if (request.equalsIgnoreCase("teacherJuornal")) {
                teacherJuornal();
            }

            // The request name for this check and for the admin requests from getAdminId onward is
            // compared with equals, so case must match exactly. Most of the other names are
            // compared with equalsIgnoreCase.
            if (request.equals("requestForSubjectList")) {
                subjectsList();
            }

            if (request.equalsIgnoreCase("createLesson")) {
                createNewMyResource();
            }

            if (request.equalsIgnoreCase("editCustomResource")) {
                editCustomResource();
            }

            if (request.equalsIgnoreCase("requestForFlv")) {
                sendFlv();
            }

            if (request.equalsIgnoreCase("updateTree")) {
                updateTree();
            }
            if (request.equalsIgnoreCase("changeVariant")) {
                changeVariant();
            }

            if (request.equalsIgnoreCase("getStudentVariant")) {
                getStudentVariant();
            }
            if (request.equalsIgnoreCase("togglePublish")) {
                togglePublish();
            }
            if (request.equalsIgnoreCase("thumbBroken")) {
                thumbBroken();
            }

            if (request.equals("getAdminId")) {
                getAdminId();
            }
            if (request.equals("checkServerLogin")) {
                checkServerLogin();
            }
            if (request.equals("isAuthorised")) {
                sendIsAuthorised();
            }
            if (request.equals("getOneCellValue")) {
                getOneCellValue();
            }
            if (request.equals("getAllGroups")) {
                getAllGroups();
            }
            if (request.equals("getGroupUsers")) {
                getGroupUsers();
            }
            if (request.equals("checkUserInAdminGroups")) {
                checkUserInAdminGroups();
            }
            if (request.equals("checkUserInOtherGroups")) {
                checkUserInOtherGroups();
            }
            if (request.equals("removeUserFromGroup")) {
                removeUserFromGroup();
            }
            if (request.equals("deleteUser")) {
                deleteUser();
            }
            if (request.equals("deleteUserFromGroups")) {
                deleteUserFromGroups();
            }
            if (request.equals("getOneUserGroups")) {
                getOneUserGroups();
            }
            if (request.equals("deleteGroup")) {
                deleteGroup();
            }
            if (request.equals("addNewUser")) {
                addNewUser();
            }
            if (request.equals("checkGroupExistanceByName")) {
                checkGroupExistanceByName();
            }
            if (request.equals("createNewGroup")) {
                createNewGroup();
            }
            if (request.equals("getTeachersGroupId")) {
                getTeachersGroupId();
            }
            if (request.equals("addUserToGroup")) {
                addUserToGroup();
            }
            if (request.equals("changeGroupName")) {
                changeGroupName();
            }
            if (request.equals("checkUserInGroup")) {
                checkUserInGroup();
            }
            if (request.equals("checkGroupForFreeUsers")) {
                checkGroupForFreeUsers();
            }
            if (request.equals("changeUserGroup")) {
                changeUserGroup();
            }
            if (request.equals("changeUserType")) {
                changeUserType();
            }
            if (request.equals("checkLoginPassExists")) {
                checkLoginPassExists();
            }
            if (request.equals("getGroupUsersFullInfo")) {
                getGroupUsersFullInfo();
            }
            if (request.equals("getOneUser")) {
                getOneUser();
            }
            if (request.equals("updateUser")) {
                updateUser();
            }
            if (request.equals("checkUsedUsersOfType")) {
                checkUsedUsersOfType();
            }
            if (request.equals("getMaxUserTypeCount")) {
                getMaxUserTypeCount();
            }
            if (request.equals("getDefaultSubjects")) {
                getDefaultSubjects();
            }
            if (request.equals("addDefaultSubject")) {
                addDefaultSubject();
            }
            if (request.equals("deleteDefaultSubject")) {
                deleteDefaultSubject();
            }
            if (request.equals("reloadTree")) {
                reloadTree();
            }
            if (request.equals("getDate")) {
                getDate();
            }
            if (request.equals("setCustomResourcePublished")) {
                setCustomResourcePublished();
            }
            if (request.equals("checkAdminPass")) {
                checkAdminPass();
            }
            if (request.equals("setOneCellValueById")) {
                setOneCellValueById();
            }
            if (request.equals("getVisibleAdminGroupsForUser")) {
                getVisibleAdminGroupsForUser();
            }
            if (request.equals("setUserAdminGroupVisibility")) {
                setUserAdminGroupVisibility();
            }
            if (request.equals("setUsersToAdminMassGroupVisibility")) {
                setUsersToAdminMassGroupVisibility();
            }
            if (request.equals("isGroupsVisibleForUser")) {
                isGroupsVisibleForUser();
            }
            if (request.equals("getServerType")) {
                getServerType();
            }
            if (request.equals("startTranslation")) {
                startTranslation();
            }
            if (request.equals("stopTranslation")) {
                stopTranslation();
            }
            if (request.equals("clearJournal")) {
                clearJournal();
            }
            if (request.equals("saveJournal")) {
                saveJournal();
            }
            if (request.equals("installerLogin")) {
                installerLogin();
            }
            if (request.equals("installerStopRequest")) {
                installerStopRequest();
            }
            if (request.equals("installerStartRequest")) {
                installerStartRequest();
            }
            if (request.equals("installerAddButtonRequest")) {
                installerAddButtonRequest();
            }
            if (request.equals("clientsClearRequest")) {
                clientsClearRequest();
            }
            if (request.equals("getAllUsersFullInfo")) {
                getAllUsersFullInfo();
            }
            if (request.equals("getAllSwfsIds")) {
                getAllSwfsIds();
            }
            if (request.equals("programExitRequest")) {
                programExitRequest();
            }
        }
        // The shared request is released after every type-1 dispatch, so a later timer callback
        // cannot depend on it; that is why the timer passes explicit ids to finishAssignment.
        jsonObj.clear();
        jsonObj = null;
    }

    /**
     * Checks a login against the database and refuses admin accounts, duplicate sessions and
     * client types that do not match the stored type. On approval it records the session and sends
     * the user's full tree. On refusal it sends a denial with a cause. It always logs the time the
     * whole exchange took.
     */
    private void requestAuthorisation() throws SQLException, IOException {
        long incomeTime = new Date().getTime();
        String login = jsonObj.get("login").toString();
        String pass = jsonObj.get("password").toString();
        // As the rest of this method reads it, the result array holds the type at index 0, the
        // surname at 1, the id at 2 and the name at 3. A null result means the login and password
        // did not match.
        String[] result = MultiServerForm.dm.getUserInfo(login, pass);
        int userId = (result == null ? -1 : Integer.valueOf(result[2]));
        boolean wrongType = false;
        String dbClientType = result == null ? null : result[0];
        // clientType is optional in the request. When it is absent, no type mismatch can be
        // detected.
        String requestedClientType = jsonObj.containsKey("clientType") ? jsonObj.get("clientType").toString() : null;

        // Only two mismatches are flagged: a student client logging in with a teacher account, and
        // a teacher client logging in with a student account. Any other pairing does not set
        // wrongType.
        if (requestedClientType != null && (requestedClientType.equals("student") && (dbClientType != null && dbClientType.equals("teacher")))) {
            wrongType = true;
        } if (requestedClientType != null && (requestedClientType.equals("teacher")) && (dbClientType != null && dbClientType.equals("student"))) {
            wrongType = true;
        }

        // A user id that already has a live session on the server is refused, so one account
        // cannot be logged in twice at the same time.
        boolean alreadyAuthorized = false;
        if (userId != -1) {
            alreadyAuthorized = MultiServerForm.mainLink.getServer().isAuthorised(userId);
            if (alreadyAuthorized) {
                logger.debug("User: " + login + " already logged in");
            }
        }
        Map<String, Object> answer = null;

        // Approval needs all four conditions together. A known user, not already connected, not an
        // admin and with a matching client type is approved.
        if (userId != -1 && !alreadyAuthorized && !result[0].equalsIgnoreCase("admin") && !wrongType) {
            answer = new LinkedHashMap<String, Object>();

            // The session identity is set before anything is written, so
            // broadcastLoggedStatusToTeachers below already carries the new user id.
            currentUserId = userId;
            logger.debug("User: " + login + " signed up");
            userLogin = login;
            userType = result[0];
            answer.put("answer", "approved");
            answer.put("name", result[3]);
            answer.put("surname", result[1]);
            answer.put("updateTime", MultiServerForm.mainLink.getLastTreeUpdate());
            answer.put("userType", userType);
            answer.put("userId", currentUserId);

            //correct client type;
            if (!userType.equalsIgnoreCase("admin") && (requestedClientType.equals("teacher") || requestedClientType.equals("student"))) {
                // The full tree is built only when the requested client type is teacher or
                // student. For any other client type no approval is written, yet the session
                // fields and readyToRecieve are still set.
                putWholeTreeIntoJSON(answer);

                String tempAnswer = JSONValue.toJSONString(answer);

                logger.debug("ответ: " + tempAnswer);
                // A student's online status is pushed to all teachers before the student's own
                // approval is written to the socket.
                if (userType.equalsIgnoreCase("student")) {
                    broadcastLoggedStatusToTeachers(true);
                }
                try {
                    sout.write(getMessageBytes(tempAnswer));
                    tempAnswer = null;
                } catch (Exception ex) {
                    logger.debug("login broadcast ex: " + ex);
                }
            }

            // This flag is set once the login is approved.
            readyToRecieve = true;
        } else {
            // answer is always null on this path, so a new HashMap is created for the denial.
            if (answer == null) {
                answer = new HashMap<String, Object>();
            }
            answer.put("answer", "denied");
            String cause = "Ошибка";
            // Later checks overwrite the cause, so the order of priority is: wrong login, then
            // already authorised, then wrong client type, then the generic default. For example,
            // an admin account sent with a mismatched client type is reported as a wrong login.
            if (wrongType) {
                cause = Strings.getStr("wrong_client_type_message");
            }
            if (alreadyAuthorized) {
                cause = Strings.getStr("user_already_authorised_message");
            }
            if (userId == -1 || result[0].equalsIgnoreCase("admin")) {
                cause = Strings.getStr("wrong_login_message");
            }
            answer.put("cause", cause);

            try {
                sout.write(getMessageBytes(JSONValue.toJSONString(answer)));

                logger.debug("answer: " + JSONValue.toJSONString(answer));
            } catch (Exception ex) {
                logger.debug("login ex " + ex);
            }

        }
        if (answer != null) {
            answer.clear();
            answer = null;
        }
        // The elapsed time is the difference of two epoch-millisecond readings. It covers the
        // database lookups, the tree building and the writes.
        long endTime = new Date().getTime();
        long allTime = endTime - incomeTime;
        logger.debug("user " + userLogin + " fully logged for: " + allTime);
    }

    /**
     * Fills the login answer with everything the client shows at start. Teachers get their own
     * materials, the common materials, their assignments and their groups with live student state.
     * Students get their assignments grouped by teacher, plus a teachers pseudo-group. Both get
     * the resource tree XML and the grade and subject filter lists.
     */
    private void putWholeTreeIntoJSON(Map<String, Object> answer) throws SQLException {
        // The user id is read back from the answer map, where requestAuthorisation stored it just
        // before this call.
        int userId = Integer.valueOf(answer.get("userId").toString());
        TreeXml treeXml = new TreeXml();
        ArrayList<LinkedHashMap<String, String>> customResInfoList = null;
        //my resources
        if (userType.equals("teacher")) {
            // Only teachers get a personal materials branch. An empty list adds no branch to the
            // tree at all.
            customResInfoList = MultiServerForm.dm.getAllCustomResInfo(userId);
            if (!customResInfoList.isEmpty()) {
                treeXml.createMyMaterialsXml(customResInfoList, "Мои материалы");
            }
        }
        //published materials    
        ArrayList<LinkedHashMap<String, String>> commonResInfoList = MultiServerForm.dm.getAllCommonResInfo();

        if (!commonResInfoList.isEmpty()) {
            treeXml.createPublishedMaterialsXml(commonResInfoList, "Общие материалы");
        }

        //assignments       
        if (userType.equals("teacher")) {
            ArrayList<HashMap<String, String>> assignmentInfo = MultiServerForm.dm.getUserAssignments(userId);
            ArrayList<HashMap> assignments = new ArrayList<HashMap>();
            ArrayList<HashMap<String, String>> assignmentsArchived = new ArrayList<HashMap<String, String>>();
            // Each assignment gets an "ids" string of its resources. Archived assignments go into
            // a tree branch, and the rest are sent as the flat "assignments" list.
            for (HashMap ainfo : assignmentInfo) {
                int assignment_id = Integer.valueOf((String) ainfo.get("id"));
                ainfo.put("ids", MultiServerForm.dm.getAssignmentResourcesInf(assignment_id).toString());
                if (ainfo.get("state").equals("archived")) {
                    assignmentsArchived.add(ainfo);
                } else {
                    assignments.add(ainfo);
                }
            }
            answer.put("assignments", assignments);
            if (!assignmentsArchived.isEmpty()) {
                treeXml.createArchivedAssignments(assignmentsArchived, "Архив заданий");
            }
            // for every group of the teacher: each student's login status, variant and pending assignments
            ArrayList<LinkedHashMap<String, Object>> teacherGroups = MultiServerForm.dm.getOneUserAndAdminGroups(userId);

            // For each group visible to the teacher, every student entry is filled with a variant,
            // the pending assignments and an online flag. When the student is online, progress is
            // taken from that student's live ActiveAssignment; when the student is offline,
            // totalPercent stays 0.
            for (int group_i = 0; group_i < teacherGroups.size(); group_i++) {
                Integer groupId = Integer.valueOf(teacherGroups.get(group_i).get("group_id").toString());
                ArrayList<LinkedHashMap<String, Object>> groupUsers = MultiServerForm.dm.getGroupUsers(groupId);
                int groupUsersCount = groupUsers.size();
                for (int user_i = 0; user_i < groupUsersCount; user_i++) {
                    Integer studentId = Integer.valueOf(groupUsers.get(user_i).get("studentId").toString());

                    MultiServerThread student = this.client.getServer().getClient(studentId);
                    int totalPercent = 0;
                    if (student != null) {
                        ActiveAssignment activeAssignment = student.getProtocol().getActiveAssignment();
                        if (activeAssignment != null) {
                            totalPercent = activeAssignment.calcTotalPercent();
                        }
                    }
                    Map<Integer, LinkedHashMap<String, String>> tempAssignments;
                    // checkStudentDelayedAssignments finishes any assignment past its deadline as
                    // pending and leaves it out of the map. So a teacher's login can change
                    // assignment state in the database, and the teacher only sees assignments
                    // still within their deadline.
                    tempAssignments = checkStudentDelayedAssignments(MultiServerForm.dm.getUserAssignmentsFromOneTeacher(studentId, userId, groupId, totalPercent));

                    groupUsers.get(user_i).put("studentVariant", MultiServerForm.dm.getVariant(userId, studentId, groupId));
                    groupUsers.get(user_i).put("studentAssignments", tempAssignments);
                    // The online status comes from the server's live session table, not from the
                    // database.
                    groupUsers.get(user_i).put("status", this.client.getServer().isAuthorised(studentId));
                    // The row's studentId is replaced by the parsed Integer value of the same id.
                    groupUsers.get(user_i).put("studentId", studentId);
                }
                teacherGroups.get(group_i).put("students", groupUsers);
            }
            answer.put("teacherGroups", teacherGroups);
        }
        if (userType.equals("student")) {
            // Rows come one per assigned assignment and carry the creating teacher's id and name.
            // The loop below folds them into one entry per teacher.
            ArrayList<LinkedHashMap<String, Object>> assignments = MultiServerForm.dm.getStudentAssignments(userId);
            // creatorId -> teacher name fields, sortCounter and teacherAssignments (counter -> assignment headers)
            LinkedHashMap<Object, LinkedHashMap> studentAssignments = new LinkedHashMap<Object, LinkedHashMap>();
            // jj runs across all teachers, so the keys in each teacherAssignments map are
            // positions in the overall row list. For example, two rows from teacher A and then one
            // from teacher B give keys 0 and 1 under A and key 2 under B. sortCounter numbers the
            // teachers in the order they first appear.
            int jj = 0;
            int sortCounter = 0;
            for (LinkedHashMap a : assignments) {
                // The first row from a given teacher creates that teacher's entry and an empty
                // assignments map. Later rows only add to that entry.
                if (!studentAssignments.containsKey(a.get("creatorId"))) {
                    LinkedHashMap teacherEntry = new LinkedHashMap();
                    studentAssignments.put(a.get("creatorId"), teacherEntry);
                    teacherEntry.put("sortCounter", sortCounter);
                    sortCounter++;
                    LinkedHashMap teacherAssignments = new LinkedHashMap();
                    studentAssignments.get(a.get("creatorId")).put("teacherAssignments", teacherAssignments);
                }
                // The teacher's name fields are rewritten on every row of that teacher, so the
                // last row's values are the ones kept.
                studentAssignments.get(a.get("creatorId")).put("teacherName", a.get("creatorName"));
                studentAssignments.get(a.get("creatorId")).put("teacherSurname", a.get("creatorSurname"));
                studentAssignments.get(a.get("creatorId")).put("teacherPatronymic", a.get("creatorPatronymic"));

                LinkedHashMap headers = new LinkedHashMap();
                headers.put("assId", a.get("assId"));
                headers.put("assName", a.get("assName"));
                headers.put("assComments", a.get("assComments"));
                headers.put("assTime", a.get("assTime"));
                headers.put("assDelayTime", a.get("assDelayTime"));
                headers.put("assType", a.get("assType"));
                headers.put("assGroup", a.get("assGroup"));
                // Each row costs two more lookups: the group name and the variant set by this
                // assignment's teacher for this student in this group.
                headers.put("assGroupName", MultiServerForm.dm.getOneCellValue("group_name", "groups", Integer.valueOf((a.get("assGroup").toString()))));
                int variant = MultiServerForm.dm.getVariant(Integer.valueOf(a.get("creatorId").toString()), userId, Integer.valueOf((a.get("assGroup").toString())));
                headers.put("assVariant", variant);
                ((LinkedHashMap) studentAssignments.get(a.get("creatorId")).get("teacherAssignments")).put(jj++, headers);

            }
            answer.put("studentAssignments", studentAssignments);
            // Students get a single fixed pseudo-group with group_id and group_type "0" that lists
            // their teachers. Each teacher's id is stored under the key studentId.
            JSONArray studentTeachers = new JSONArray();
            JSONObject teachersGroup = new JSONObject();
            teachersGroup.put("group_name", "Учителя");
            teachersGroup.put("group_type", "0");
            teachersGroup.put("group_id", "0");
            JSONArray teachers = new JSONArray();
            teachersGroup.put("teachers", teachers);
            List<Map<String, String>> t = MultiServerForm.dm.getStudentTeachersWithAssignments(userId);
            for (Map m : t) {

                JSONObject teacherObj = new JSONObject();
                teacherObj.put("studentId", m.get("id"));
                teacherObj.put("patronymic", m.get("patronymic"));
                teacherObj.put("surname", m.get("surname"));
                teacherObj.put("name", m.get("name"));
                teachers.add(teacherObj);
            }
            studentTeachers.add(teachersGroup);
            answer.put("studentTeachers", studentTeachers);

        }

        // The resource XML is serialized only after every branch has been added above.
        answer.put("resources", treeXml.createTreeXml());

        if (customResInfoList != null) {
            customResInfoList.clear();
            customResInfoList = null;
        }
        commonResInfoList.clear();
        commonResInfoList = null;

        HashMap<String, Object> filtersList = new HashMap<String, Object>();
        // The three fixed grade labels are removed from the database list and then inserted again
        // at positions 0 to 2, so they always lead the list. For example, [X, second label, Y]
        // becomes [first, second, third, X, Y]. remove drops only the first occurrence of each
        // label.
        ArrayList<String> gradesList = MultiServerForm.dm.getCustomResBoxData("grade", currentUserId);
        if (gradesList.contains("Начальная школа (1-4 классы)")) {
            gradesList.remove("Начальная школа (1-4 классы)");
        }
        if (gradesList.contains("Основная школа (5-9 классы)")) {
            gradesList.remove("Основная школа (5-9 классы)");
        }
        if (gradesList.contains("Средняя (полная) школа (10-11 классы)")) {
            gradesList.remove("Средняя (полная) школа (10-11 классы)");
        }

        gradesList.add(0, "Начальная школа (1-4 классы)");
        gradesList.add(1, "Основная школа (5-9 классы)");
        gradesList.add(2, "Средняя (полная) школа (10-11 классы)");

        JSONArray grades = new JSONArray();
        grades.addAll(gradesList);
        JSONArray subjects = new JSONArray();
        // Subjects are sent in the order the database returns them, with no reordering.
        ArrayList<String> subjectList = MultiServerForm.dm.getCustomResBoxData("subject", currentUserId);
        subjects.addAll(subjectList);

        filtersList.put("grades", grades);
        filtersList.put("subjects", subjects);
        JSONObject filtersObj = new JSONObject();
        filtersObj.put("filters", filtersList);
        answer.put("filtersList", filtersObj);
    }

    /**
     * Sends the content for the requested resource id as a type-0 frame through bout. A missing
     * file or a resource that is not activated gets the stored placeholder instead. If the
     * placeholder is also absent, nothing is sent.
     */
    private void sendFile() throws SQLException, IOException {

        byte[] fileBytes = null;
        int file_id = Integer.valueOf(jsonObj.get("id").toString());
        String path = MultiServerForm.dm.getPath(file_id);
        File swfFile = new File(path);
        // The placeholder is also used for activation: the file can exist on disk and the client
        // still receives the placeholder when the resource is not activated.
        if (!swfFile.exists() || !MultiServerForm.dm.isResourceActivated(file_id)) {
            fileBytes = (byte[]) MultiServerForm.dm.getIconByIconPath("nothingswf");
        } else {

            // The whole file is loaded into one array sized from File.length, which is cast to
            // int.
            fileBytes = new byte[(int) swfFile.length()];
            FileInputStream tempIS;
            tempIS = new FileInputStream(swfFile);
            tempIS.read(fileBytes);
            tempIS.close();
        }
        if (fileBytes == null) {
            return;
        }
        try {

            // Type 0 marks these contents. Write errors are only logged, so the client gets no
            // failure reply.
            bout.write(getMessageBytes(fileBytes, 0));
            bout.flush();

        } catch (Exception ex) {
            logger.debug(ex);
        }
        fileBytes = null;
    }

    /**
     * Streams the file named "tree" from the working directory as a type-5 message. When that file
     * is missing, it only logs and sends nothing.
     */
    private void sendTreeFile() throws IOException, ProtocolProcessException {

        String treeFilePath = "tree";
        File treeFile = new File(treeFilePath);

        if (!treeFile.exists()) {
            logger.debug("no tree file found");
            return;
        }
        sendMessageBytes(treeFile, 5);
        logger.debug("tree sent");
        treeFile = null;
    }

    /**
     * Sends an exported journal file with the same type-5 framing as the tree. saveJournal deletes
     * the file after this returns.
     */
    private void sendDeletedJournalFile(File file) throws IOException, ProtocolProcessException {

        if (!file.exists()) {
            logger.debug("no file found");
            return;
        }
        sendMessageBytes(file, 5);
        logger.debug("file sent");
    }

    /**
     * The thumbnail sits next to the resource file with ".t" appended to the path. An empty path
     * stays empty, which names no existing file, so it falls through to the placeholder.
     */
    private void sendThumb() throws SQLException, IOException {
        byte[] fileBytes = null;
        int file_id = Integer.valueOf(jsonObj.get("id").toString());
        String path = MultiServerForm.dm.getPath(file_id);

        if (!path.isEmpty()) {
            path = path + ".t";
        }
        File thumbFile = new File(path);
        if (!thumbFile.exists() || !MultiServerForm.dm.isResourceActivated(file_id)) {
            fileBytes = (byte[]) MultiServerForm.dm.getIconByIconPath("nothingthumb");
        } else {
            fileBytes = new byte[(int) thumbFile.length()];
            FileInputStream tempIS;
            tempIS = new FileInputStream(thumbFile);
            tempIS.read(fileBytes);
            tempIS.close();
        }
        if (fileBytes == null) {
            return;
        }
        try {
            // Thumbnails and placeholders both go out as type 2.
            bout.write(getMessageBytes(fileBytes, 2));
            bout.flush();
        } catch (Exception ex) {
            logger.debug(ex);
        }
        fileBytes = null;

    }

    /**
     * Sends the icon stored for res_id. It falls back to the "default" icon when getIconSize
     * reports -1. The frame is written straight to sout without going through bout.
     */
    private void sendIcon(JSONObject object) throws SQLException, IOException {
        byte[] fileBytes = null;

        String icon_res_id = object.get("res_id").toString();

        // Here -1 is the size value that means no icon is stored for this res_id.
        if (MultiServerForm.dm.getIconSize(icon_res_id) == -1) {
            icon_res_id = "default";
        }
        fileBytes = (byte[]) MultiServerForm.dm.getIcon(icon_res_id);
        if (fileBytes == null) {
            logger.debug("exiting sendIcon");
            return;
        }
        try {
            sout.write(getMessageBytes(fileBytes, 2));
            logger.debug("Icon sent: " + icon_res_id);

        } catch (Exception ex) {
            logger.debug(ex);

        }
        fileBytes = null;
    }

    /**
     * Sends custom/<id>/thumb.jpg under DbManager.path as a type-2 frame. It sends the placeholder
     * thumbnail when that file does not exist. The bytes go out exactly as stored, including the
     * swap applied when createNewMyResource saved them.
     */
    private void sendCustomThumb(JSONObject object) throws SQLException {
        int file_id = Integer.valueOf(object.get("id").toString());
        File thumbFile = new File(DbManager.path + "custom" + System.getProperty("file.separator") + file_id + System.getProperty("file.separator") + "thumb.jpg");
        byte[] fileBytes = null;

        if (thumbFile.exists()) {
            fileBytes = new byte[(int) thumbFile.length()];
            logger.debug("SIZE OF :  " + fileBytes.length);
            try {
                FileInputStream tempIS;
                tempIS = new FileInputStream(thumbFile);
                tempIS.read(fileBytes);
                logger.debug("Reading and Sending Custom Thumb: " + file_id);
                tempIS.close();
                if (fileBytes == null) {
                    logger.debug("Custom Thumb not found or empty. Returning.");

                    return;
                }
            } catch (Exception ex) {
                logger.debug(ex);
            }
        } else {
            fileBytes = (byte[]) MultiServerForm.dm.getIconByIconPath("nothingthumb");
            logger.debug("SIZE OF CUSTOM:  " + fileBytes.length);

        }
        try {
            // Only IOException is caught here, and it is logged.
            bout.write(getMessageBytes(fileBytes, 2));
            bout.flush();
        } catch (IOException ex) {
            logger.debug(ex);
        }
        fileBytes = null;

    }

    /**
     * Runs a filtered search and replies with one entry per hit. Each entry names the thumbnail
     * request the client should send next. Failures are only logged, so the client gets no reply
     * when the search fails.
     */
    private void sendFoundPrewievsInfo(JSONObject object) {

        String grade;
        String subject;
        String input;
        // Missing Grade or Subject fields are passed as empty strings. Input has no default and
        // must be present.
        grade = object.get("Grade") == null ? "" : (String) object.get("Grade");
        subject = object.get("Subject") == null ? "" : (String) object.get("Subject");
        input = object.get("Input").toString();

        try {

            JSONObject jsonResponce = new JSONObject();
            ArrayList<HashMap<String, String>> filtersAnswer = new ArrayList<HashMap<String, String>>();
            ArrayList<HashMap<String, String>> searchResInfo = MultiServerForm.dm.getSearchResInfo(grade, subject, input, String.valueOf(currentUserId));
            for (int i = 0; i < searchResInfo.size(); i++) {
                HashMap<String, String> currentResInfo = new HashMap<String, String>();

                // An underscore in a result id marks a custom resource. The underscores are
                // stripped before the id is sent. For example, "_17" becomes "17" with
                // requestForCustomThumb, while "17" keeps requestForThumb.
                if (searchResInfo.get(i).get("id").contains("_")) {
                    currentResInfo.put("request", "requestForCustomThumb");
                } else {
                    currentResInfo.put("request", "requestForThumb");
                }
                currentResInfo.put("lesson", searchResInfo.get(i).get("lesson"));
                currentResInfo.put("id", searchResInfo.get(i).get("id").replaceAll("_", ""));
                currentResInfo.put("res_id", searchResInfo.get(i).get("res_id"));
                currentResInfo.put("answers_count", searchResInfo.get(i).get("answers_count"));

                filtersAnswer.add(currentResInfo);
            }

            jsonResponce.put("filtersAnswer", filtersAnswer);
            String tempAnswer = jsonResponce.toJSONString();

            // The search answer is framed as type 1 through dout.
            dout.write(getMessageBytes(tempAnswer));

            logger.debug("search results: " + tempAnswer);

        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (Exception ex) {
            logger.debug(ex);
        }

    }

    /**
     * Answers with writeUTF, not a framed message. The client reads a 2-byte length and modified
     * UTF-8, which is the format of DataInput.readUTF.
     */
    private void getAdminId() {
        JSONObject object = new JSONObject();
        int answer = -1;

        try {
            answer = MultiServerForm.dm.getAdminId();
            object.put("getAdminId_ans", answer);
            dout.writeUTF(object.toJSONString());
            logger.debug("answer: " + object);

        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }

        object = null;
    }

    /**
     * Handles the login of an admin-style client. The reply is -1 for unknown credentials, 0 when
     * the user is already connected, or the user id on success. On success the session takes that
     * id and type, and the object streams are opened.
     */
    private void checkServerLogin() {
        JSONObject object = new JSONObject();
        int answer = -1;

        try {
            logger.debug("LOG: " + jsonObj.get("login"));
            answer = MultiServerForm.dm.checkServerLogin(jsonObj.get("login").toString(), jsonObj.get("pass").toString());
            if (answer != -1) {
                logger.debug("protocol - isAutho: " + client.getServer().isAuthorised(answer));
                // A user with a live session is refused by turning the id into 0. The session
                // identity is left unchanged in that case.
                if (client.getServer().isAuthorised(answer)) {
                    answer = 0;
                } else {
                    currentUserId = answer;
                    userType = MultiServerForm.dm.getUserData("type", currentUserId);
                }
            }
            object.put("checkServerLogin_ans", answer);
            dout.writeUTF(object.toJSONString());
            logger.debug("answer: " + object);
            // The answer is written before the object streams are built. The ObjectOutputStream
            // constructor sends a stream header, and the ObjectInputStream constructor blocks
            // until the client's header arrives, so the client must open its own object streams
            // after it reads this answer.
            if (answer > 0) {
                setObjectOutputStream();
                setObjectInputStream();
            }

        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }

        object = null;
    }

    /**
     * Reads one cell, choosing column, table and row id from the request, and writes the value
     * back as a JSON string with writeUTF.
     */
    private void getOneCellValue() {
        JSONObject object = new JSONObject();

        try {
            object.put("getOneCellValue_ans", MultiServerForm.dm.getOneCellValue(jsonObj.get("col").toString(), jsonObj.get("table").toString(), Integer.parseInt(jsonObj.get("id").toString())));
            dout.writeUTF(object.toJSONString());
            logger.debug("answer: " + object);

        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }
        object = null;
    }

    /**
     * Replies with a serialized Vector of groups through oOut. This relies on the object streams
     * that checkServerLogin opened.
     */
    private void getAllGroups() {
        int adminId = Integer.valueOf(jsonObj.get("id").toString());
        Vector groups;
        try {
            groups = MultiServerForm.dm.getAllGroups(adminId);
            oOut.writeObject(groups);
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }

    }

    private void getGroupUsers() {
        int groupId = Integer.valueOf(jsonObj.get("id").toString());
        Vector users;
        try {
            users = MultiServerForm.dm.getGroupUsers(groupId);
            oOut.writeObject(users);
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Replies with a single boolean byte written by writeBoolean.
     */
    private void checkUserInAdminGroups() {
        int userId = Integer.valueOf(jsonObj.get("userId").toString());
        int adminId = Integer.valueOf(jsonObj.get("adminId").toString());
        boolean result;
        try {
            result = MultiServerForm.dm.checkUserInAdminGroups(userId, adminId);
            dout.writeBoolean(result);

        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }

    }

    private void checkUserInOtherGroups() {
        int userId = Integer.valueOf(jsonObj.get("userId").toString());
        boolean result;
        try {
            result = MultiServerForm.dm.checkUserInOtherGroups(userId);
            dout.writeBoolean(result);

        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }
    }

    /**
     * Requests naming a user that does not exist are dropped without any reply. The group change
     * itself also sends no acknowledgement.
     */
    private void removeUserFromGroup() {
        int userId = Integer.valueOf(jsonObj.get("userId").toString());
        int groupId = Integer.valueOf(jsonObj.get("groupId").toString());
        try {
            if (!MultiServerForm.dm.userExists(userId)) {
                return;
            };
            MultiServerForm.dm.removeUserFromGroup(userId, groupId);

        } catch (SQLException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Sends no reply; a database error is only logged.
     */
    private void deleteUser() {
        int userId = Integer.valueOf(jsonObj.get("id").toString());
        try {
            MultiServerForm.dm.deleteUser(userId);

        } catch (SQLException ex) {
            logger.debug(ex);
        }
    }

    private void deleteUserFromGroups() {
        int userId = Integer.valueOf(jsonObj.get("userId").toString());
        try {
            MultiServerForm.dm.deleteUserFromGroups(userId);

        } catch (SQLException ex) {
            logger.debug(ex);
        }
    }

    /**
     * The groups are returned as a serialized Vector through oOut.
     */
    private void getOneUserGroups() {
        int userId = Integer.valueOf(jsonObj.get("userId").toString());
        Vector groups;
        try {
            groups = MultiServerForm.dm.getOneUserGroups(userId);
            oOut.writeObject(groups);

        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }
    }

    /**
     * Runs a two-step exchange. It first sends Boolean true through oOut, then blocks until the
     * client sends back a serialized list of user ids. That list and the group id then go to the
     * database delete.
     */
    private void deleteGroup() {
        int groupId = Integer.valueOf(jsonObj.get("groupId").toString());
        Boolean send = true;
        ArrayList<Integer> users;
        try {
            oOut.writeObject(send);
            // The cast is unchecked, so elements of another type would only fail later, inside the
            // database call.
            users = (ArrayList<Integer>) oInp.readObject();
            MultiServerForm.dm.deleteGroup(groupId, users);
        } catch (IOException ex) {
            logger.debug(ex);
        } catch (ClassNotFoundException ex) {
            logger.debug(ex);
        } catch (SQLException ex) {
            logger.debug(ex);
        }
        send = null;
        users = null;
    }

    /**
     * Creates a user from the request fields, replies with the int that addNewUser returns, and
     * then refreshes the user counts on the server panel.
     */
    private void addNewUser() {
        int answer = -1;
        try {

            answer = MultiServerForm.dm.addNewUser(jsonObj.get("userLogin").toString(), jsonObj.get("userPass").toString(),
                    jsonObj.get("userName").toString(), jsonObj.get("userSurname").toString(),
                    jsonObj.get("userPatronymic").toString(), jsonObj.get("userType").toString());
            // The reply is written before the panel recount, so the client gets its answer even if
            // the recount is slow.
            dout.writeInt(answer);
            MultiServerForm.mainLink.recountCurrentUsersOnPanel();
            logger.debug(String.format("new user added: name: %s  name2: %s  name3: %s  login: %s  type: %s",
                    jsonObj.get("userName"), jsonObj.get("userSurname"), jsonObj.get("userPatronymic"),
                    jsonObj.get("userLogin"), jsonObj.get("userType")));
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Replies with a single int through writeInt.
     */
    private void checkGroupExistanceByName() {

        try {
            int answer = MultiServerForm.dm.checkGroupExistanceByName(jsonObj.get("groupName").toString());
            dout.writeInt(answer);
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }

    }

    /**
     * group_type must be numeric text, because Integer.valueOf throws on anything else.
     */
    private void createNewGroup() {
        String groupName = jsonObj.get("group_name").toString();
        int groupType = Integer.valueOf(jsonObj.get("group_type").toString());
        int answer = -1;
        try {
            answer = MultiServerForm.dm.createNewGroup(groupName, groupType);
            dout.writeInt(answer);
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Replies with the id of the teachers group as an int.
     */
    private void getTeachersGroupId() {
        int answer = -1;
        try {
            answer = MultiServerForm.dm.getTeachersGroupId();
            dout.writeInt(answer);
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Adds the user to the group only when that user exists, and sends no reply either way.
     */
    private void addUserToGroup() {
        int userId = Integer.valueOf(jsonObj.get("userId").toString());
        int groupId = Integer.valueOf(jsonObj.get("groupId").toString());
        try {
            if (!MultiServerForm.dm.userExists(userId)) {
                return;
            };
            MultiServerForm.dm.addUserToGroup(userId, groupId);

        } catch (SQLException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Sends no reply; a database error is only logged.
     */
    private void changeGroupName() {

        try {
            MultiServerForm.dm.changeGroupName(jsonObj.get("newName").toString(), Integer.valueOf(jsonObj.get("id").toString()));

        } catch (SQLException ex) {
            logger.debug(ex);
        }
    }

    /**
     * Replies with the int returned by checkUserInGroup.
     */
    private void checkUserInGroup() {
        int userId = Integer.valueOf(jsonObj.get("userId").toString());
        int groupId = Integer.valueOf(jsonObj.get("groupId").toString());
        try {
            int c = MultiServerForm.dm.checkUserInGroup(userId, groupId);
            logger.debug("checkUserInGroup: " + c);
            dout.writeInt(c);
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }

    }

    private void checkGroupForFreeUsers() {
        int groupId = Integer.valueOf(jsonObj.get("groupId").toString());
        boolean c = false;
        try {
            c = MultiServerForm.dm.checkGroupForFreeUsers(groupId);
            logger.debug("checkGroupForFreeUsers: " + c);
            dout.writeBoolean(c);
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }

    }

    /**
     * The move carries both the new and the old group id. Unknown users are ignored without a
     * reply.
     */
    private void changeUserGroup() {
        int userId = Integer.valueOf(jsonObj.get("userId").toString());
        int newGroupId = Integer.valueOf(jsonObj.get("newGroupId").toString());
        int oldGroupId = Integer.valueOf(jsonObj.get("oldGroupId").toString());
        try {
            if (!MultiServerForm.dm.userExists(userId)) {
                return;
            };
            MultiServerForm.dm.changeUserGroup(userId, newGroupId, oldGroupId);

        } catch (SQLException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Changes the user's type and then recounts the per-type totals on the panel.
     */
    private void changeUserType() {

        try {
            MultiServerForm.dm.changeUserType(jsonObj.get("newType").toString(),
                    Integer.valueOf(jsonObj.get("id").toString()));
            MultiServerForm.mainLink.recountCurrentUsersOnPanel();

        } catch (SQLException ex) {
            logger.debug(ex);

        }

    }

    /**
     * Unlike the handlers around it, this one lets SQL and I/O errors propagate out of
     * processInput. It also needs oOut to exist already.
     */
    private void checkLoginPassExists() throws SQLException, IOException {
        Boolean exists = MultiServerForm.dm.checkLoginPassExists(jsonObj.get("login").toString(), jsonObj.get("pass").toString());
        logger.debug("oOut is: " + oOut);
        oOut.writeObject(exists);

    }

    /**
     * Replies with a serialized Vector through oOut.
     */
    private void getGroupUsersFullInfo() {
        int groupId = Integer.valueOf(jsonObj.get("id").toString());
        Vector<Object> users = null;
        try {
            users = MultiServerForm.dm.getGroupUsersFullInfo(groupId);
            oOut.writeObject(users);

        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Replies with the user row as a serialized Object array.
     */
    private void getOneUser() {
        int userId = Integer.valueOf(jsonObj.get("id").toString());
        Object[] user;

        try {
            user = MultiServerForm.dm.getOneUser(userId);
            oOut.writeObject(user);

        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Every listed field must be present, because each toString call throws on a missing key. No
     * reply is sent, but the panel counts are refreshed after the update.
     */
    private void updateUser() {

        try {
            MultiServerForm.dm.updateUser(Integer.valueOf(jsonObj.get("id").toString()),//id
                    jsonObj.get("userLogin").toString(),//login
                    jsonObj.get("userPass").toString(),//password
                    jsonObj.get("userName").toString(),//name
                    jsonObj.get("userSurname").toString(),//surname
                    jsonObj.get("userPatronymic").toString(),//patronymic
                    jsonObj.get("userType").toString());//type
            MultiServerForm.mainLink.recountCurrentUsersOnPanel();
        } catch (SQLException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Replies with the default subjects as a serialized Vector.
     */
    private void getDefaultSubjects() {
        Vector subjects = null;
        try {
            subjects = MultiServerForm.dm.getDefaultSubjects();
            oOut.writeObject(subjects);
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }

    }

    private void addDefaultSubject() {
        int subjId = -1;
        try {
            // The new subject is created with an empty name, and its id is written back as an int.
            subjId = MultiServerForm.dm.addDefaultSubject("");
            dout.writeInt(subjId);
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Sends no reply; a database error is only logged.
     */
    private void deleteDefaultSubject() {

        int subjId = Integer.valueOf(jsonObj.get("subjId").toString());
        try {
            MultiServerForm.dm.deleteDefaultSubject(subjId);
        } catch (SQLException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Creates an assignment for the given teacher with a numbered default name. It replies with
     * the new id and that name. For example, a count of 3 gives the suffix number 4.
     */
    private void createNewAssignment() throws SQLException, IOException, Exception {
        int answer = -1;
        int userId;
        String name;

        userId = Integer.valueOf(jsonObj.get("userID").toString());
        name = "Задание №" + (MultiServerForm.dm.countTeacherAssIds(userId) + 1);

        logger.debug("new assignment: " + name);
        // The result of createAssignment is sent to the client as newId.
        answer = MultiServerForm.dm.createAssignment(userId, name, "T", "", "", "");

        JSONObject toWrite = new JSONObject();
        toWrite.put("createNewAssignment_ans", "assignmentCreated");
        toWrite.put("newId", answer);
        toWrite.put("name", name);
        dout.write(getMessageBytes(toWrite));
        logger.debug("ответ: " + toWrite.toJSONString());
    }

    /**
     * Deletes the assignment and echoes its id back, so the client knows which one was removed.
     */
    private void deleteAssignment() throws SQLException, IOException, Exception {
        int ass_id;

        ass_id = Integer.valueOf(jsonObj.get("id").toString());

        MultiServerForm.dm.deleteAssignment(ass_id);
        JSONObject toWrite = new JSONObject();
        toWrite.put("deleteAssignment_ans", "assignmentDeleted");
        toWrite.put("id", ass_id);
        dout.write(getMessageBytes(toWrite));
        logger.debug("ответ: " + toWrite.toJSONString());
    }

    /**
     * Duplicates an assignment for a user, using the lesson data the client sends in the request.
     * The reply reuses the createNewAssignment_ans key, so the client handles a copy as a
     * creation, though no name is included.
     */
    private void copyAssignment() throws SQLException, IOException, Exception {
        int ass_id;
        int userId;
        String resIds;
        String idsInfo;
        String lessonNames;
        String answersCount;

        ass_id = Integer.valueOf(jsonObj.get("id").toString());
        userId = Integer.valueOf(jsonObj.get("userId").toString());
        idsInfo = jsonObj.get("idsInfo").toString();
        resIds = jsonObj.get("ids").toString();
        lessonNames = jsonObj.get("lessonsNames").toString();
        answersCount = jsonObj.get("answersCounts").toString();

        int newAssId = MultiServerForm.dm.duplicateAssignment(ass_id, userId, resIds, idsInfo, lessonNames, answersCount);

        JSONObject response = new JSONObject();
        response.put("createNewAssignment_ans", "assignmentCreated");
        response.put("newId", newAssId);

        dout.write(getMessageBytes(response));
        logger.debug("ответ: " + response.toJSONString());
    }

    /**
     * Removes one lesson from an assignment. The custom resource record with the same id is
     * deleted only when no directory custom/<id> exists relative to the working directory.
     */
    private void deleteLessonFromAss() throws SQLException, IOException, Exception {
        int ass_id;
        int id;
        String type;

        ass_id = Integer.valueOf(jsonObj.get("assId").toString());
        id = Integer.valueOf(jsonObj.get("id").toString());
        type = jsonObj.get("type").toString();

        MultiServerForm.dm.deleteLessonFromAssignment(ass_id, id, type);
        if (!(new File("custom" + File.separator + id).exists())) {
            MultiServerForm.dm.deleteCustomResource(id);
        }
        JSONObject toWrite = new JSONObject();
        toWrite.put("deleteLessonFromAss_ans", "assignmentDeleted");
        dout.write(getMessageBytes(toWrite));
        logger.debug(toWrite.toJSONString());

    }

    /**
     * A custom resource counts as present only when its directory under DbManager.path/custom
     * exists and its database record exists too.
     */
    private boolean isCustomResExists(int id) {
        File customDir = new File(DbManager.path + "custom" + System.getProperty("file.separator") + id);
        logger.debug("checking custom res full existance: " + customDir.getAbsolutePath());
        boolean dirEx = customDir.exists();
        boolean recordEx = MultiServerForm.dm.isCustomResourceExists(id);
        if (dirEx && recordEx) {
            return true;
        }
        return false;
    }

    /**
     * Parses the id with Integer.valueOf, so an id that is not numeric throws
     * NumberFormatException.
     */
    private boolean isCustomResExists(String id) {
        return isCustomResExists(Integer.valueOf(id));
    }

    /**
     * Adds several lessons from parallel lists, where position i describes the same lesson in
     * every list. Ids, types and info ids are split on commas, while names and answer counts are
     * split on two underscores, so a name may contain a comma.
     */
    private void addLessonToAssignment() throws ProtocolProcessException, SQLException, IOException, Exception {
        int ass_id;
        String[] ids;
        String[] type;
        String[] answersCounts;
        String[] names;
        String[] infoIds;
        ids = jsonObj.get("ids").toString().split(",");
        ass_id = Integer.valueOf(jsonObj.get("id").toString());
        type = jsonObj.get("type").toString().split(",");
        infoIds = jsonObj.get("infoIds").toString().split(",");
        names = jsonObj.get("lessonsNames").toString().split("__");
        answersCounts = jsonObj.get("answersCounts").toString().split("__");

        // custom resources must exist both on disk and in the database
        for (int i = 0; i < type.length; i++) {
            // Every custom entry is checked before anything is written, so one missing custom
            // resource rejects the whole batch. For example, ids "4,9" with type "false,true"
            // check only resource 9.
            if (type[i].equals("true")) {
                String customId = ids[i];
                if (!isCustomResExists(customId)) {
                    logger.debug("custom res additiotn failed " + customId);
                    throw new ProtocolProcessException("custom resource not found");
                }
            }
        }
        MultiServerForm.dm.addLessonsToAssignment(ass_id, ids, type, infoIds, names, answersCounts);

        JSONObject toWrite = new JSONObject();
        toWrite.put("lessonsAddedToAss_ans", "lessonsAddedToAss");
        dout.write(getMessageBytes(toWrite));
        logger.debug("ответ: " + toWrite.toJSONString());
    }

    /**
     * The new name goes through the generic single-cell update on the assignments table.
     */
    private void renameAssignment() throws SQLException, IOException, Exception {
        int ass_id;

        String newName;

        ass_id = Integer.valueOf(jsonObj.get("assId").toString());
        newName = jsonObj.get("newName").toString();

        MultiServerForm.dm.updateOneCell(ass_id, "assignments", "name", newName);
        JSONObject toWrite = new JSONObject();
        toWrite.put("renameAssignment_ans", "assignmentRenamed");
        dout.write(getMessageBytes(toWrite));
        logger.debug("ответ: " + toWrite.toJSONString());
    }

    /**
     * The ObjectInputStream constructor reads the peer's stream header from sin, so this call
     * blocks until the client sends it. If that read fails, oInp keeps its previous value.
     */
    public void setObjectInputStream() {

        try {
            oInp = new ObjectInputStream(sin);

        } catch (IOException ex) {
            logger.debug("Object in-stream corrupted");
            logger.debug(ex);
        }
    }

    /**
     * The ObjectOutputStream constructor writes its header to sout at once, and the client's
     * ObjectInputStream expects to read that header first.
     */
    public void setObjectOutputStream() {

        try {
            oOut = new ObjectOutputStream(sout);

        } catch (IOException ex) {
            logger.debug("Object out-stream corrupted");
            logger.debug(ex);
        }
    }

    /**
     * The ids and res_ids lists are parallel and are passed on in the order the client sent them.
     */
    private void rearrangeLessons() throws SQLException, IOException, Exception {
        int assId;
        String[] ids;
        String[] resIds;

        assId = Integer.valueOf(jsonObj.get("assId").toString());
        ids = jsonObj.get("ids").toString().split(",");
        resIds = jsonObj.get("res_ids").toString().split(",");
        MultiServerForm.dm.setArrangeForLessons(assId, ids, resIds);
        JSONObject toWrite = new JSONObject();
        toWrite.put("rearrangeLessons_ans", "lessonsRearranged");
        dout.write(getMessageBytes(toWrite));
        logger.debug(toWrite.toJSONString());
    }

    /**
     * Passes the assignment ids to the database in the order the request lists them.
     */
    private void rearrangeAssignments() throws SQLException, IOException, Exception {
        int userId;
        String[] ids;

        userId = Integer.valueOf(jsonObj.get("userId").toString());
        ids = jsonObj.get("ids").toString().split(",");

        MultiServerForm.dm.setArrangeForAssignments(userId, ids);
        JSONObject toWrite = new JSONObject();
        toWrite.put("rearrangeAssignments_ans", "assignmentsRearranged");
        dout.write(getMessageBytes(toWrite));
        logger.debug(toWrite.toJSONString());
    }

    private void changeAssignmentSettings() throws SQLException, IOException, Exception {
        int ass_id;
        String name;
        String type;
        String time;
        String delayTime;
        String comments;

        ass_id = Integer.valueOf(jsonObj.get("id").toString());
        name = jsonObj.get("name").toString();
        type = jsonObj.get("type").toString();
        time = jsonObj.get("time").toString();
        delayTime = jsonObj.get("delay_time").toString();
        comments = jsonObj.get("comments").toString();

        // The database call takes its arguments in a different order than they are read above: the
        // name comes last.
        MultiServerForm.dm.changeAssignmentSettings(ass_id, type, time, delayTime, comments, name);
        JSONObject toWrite = new JSONObject();
        toWrite.put("changeAssignmentSettings_ans", "assSettingsChanged");
        dout.write(getMessageBytes(toWrite));
    }

    /**
     * Replies with the grade, subject and theme lists used by the resource editor. The grades get
     * the same fixed three-label ordering as the login filters.
     */
    private void subjectsList() throws SQLException, IOException, Exception {
        JSONObject toWrite = new JSONObject();

        ArrayList<String> gradesList = MultiServerForm.dm.getCustomResBoxData("grade", currentUserId);
        if (gradesList.contains("Начальная школа (1-4 классы)")) {
            gradesList.remove("Начальная школа (1-4 классы)");
        }
        if (gradesList.contains("Основная школа (5-9 классы)")) {
            gradesList.remove("Основная школа (5-9 классы)");
        }
        if (gradesList.contains("Средняя (полная) школа (10-11 классы)")) {
            gradesList.remove("Средняя (полная) школа (10-11 классы)");
        }

        gradesList.add(0, "Начальная школа (1-4 классы)");
        gradesList.add(1, "Основная школа (5-9 классы)");
        gradesList.add(2, "Средняя (полная) школа (10-11 классы)");

        ArrayList<String> subjects = MultiServerForm.dm.getCustomResBoxData("subject", currentUserId);

        ArrayList<String> themes = MultiServerForm.dm.getCustomResBoxData("theme", currentUserId);

        toWrite.put("requestForSubjectList_ans", "subjectsListSend");
        JSONArray grades = new JSONArray();
        grades.addAll(gradesList);

        toWrite.put("gradesList", grades);
        JSONArray subjectsList = new JSONArray();
        subjectsList.addAll(subjects);
        toWrite.put("subjectsList", subjectsList);
        JSONArray themesList = new JSONArray();
        themesList.addAll(themes);
        toWrite.put("themesList", themesList);

        logger.debug("subjects list: " + toWrite);
        dout.write(getMessageBytes(toWrite));

    }

    /**
     * Builds a type-1 frame from the JSON text encoded as UTF-8.
     */
    public byte[] getMessageBytes(JSONObject dataToSend) throws Exception {
        byte[] bufferToSend = dataToSend.toJSONString().getBytes("UTF8");
        dataToSend = null;
        return addInfoBytes(bufferToSend, 1);
    }

    /**
     * Same type-1 framing as the JSON overload, for text that is already serialized.
     */
    public byte[] getMessageBytes(String dataToSend) throws Exception {
        byte[] bufferToSend = dataToSend.getBytes("UTF8");
        dataToSend = null;
        return addInfoBytes(bufferToSend, 1);
    }

    /**
     * Frames raw bytes with the caller's type. The types used in this class are 0 for resource
     * content, 1 for JSON, 2 for thumbnails and icons, 3 for custom resource files, 4 for video
     * and 5 for the tree and journal files.
     */
    public byte[] getMessageBytes(byte[] dataToSend, int type) {
        byte[] result = addInfoBytes(dataToSend, type);
        dataToSend = null;
        return result;
    }

    // frame: 4-byte length, 4-byte message type, payload
    public byte[] addInfoBytes(byte[] dataToSend, int type) {
        // ByteBuffer writes ints big-endian. A 7-byte payload of type 1 gives the header 00 00 00
        // 07 00 00 00 01 and a 15-byte frame. The length counts only the payload, not the 8 header
        // bytes.
        byte[] sizeOfBuffer = ByteBuffer.allocate(4).putInt(dataToSend.length).array();
        byte[] typeOfBuffer = ByteBuffer.allocate(4).putInt(type).array();
        byte[] newData = new byte[dataToSend.length + 8];
        System.arraycopy(sizeOfBuffer, 0, newData, 0, sizeOfBuffer.length);
        System.arraycopy(typeOfBuffer, 0, newData, sizeOfBuffer.length, typeOfBuffer.length);
        System.arraycopy(dataToSend, 0, newData, sizeOfBuffer.length + typeOfBuffer.length, dataToSend.length);

        dataToSend = null;
        sizeOfBuffer = null;
        typeOfBuffer = null;

        return newData;
    }

    /**
     * Saves a new or edited custom resource. It stores the XML, replies with the resource id, then
     * reads one upload from din for each file element plus a trailing thumbnail. Every failure,
     * including one in the middle of an upload, ends as ProtocolProcessException.
     */
    private void createNewMyResource() throws ProtocolProcessException {
        logger.debug("creating new custom res");

        DocumentBuilderFactory dbFactory;
        DocumentBuilder dBuilder;
        Document doc = null;

        int userId;
        String xml;
        String grade;
        String subject;
        String theme;
        String lesson;
        int id;

        // All six request fields are required. id is optional and decides between editing and
        // creating.
        userId = Integer.valueOf(jsonObj.get("userId").toString());
        xml = jsonObj.get("data").toString();
        grade = jsonObj.get("grade").toString();
        subject = jsonObj.get("subject").toString();
        theme = jsonObj.get("theme").toString();
        lesson = jsonObj.get("lesson").toString();

        logger.debug(String.format("xml: %d  grade: %s  subject: %s  theme: %s  lesson: %s", xml.length(), grade, subject, theme, lesson));

        dbFactory = DocumentBuilderFactory.newInstance();

        FileOutputStream fos = null;
        try {
            // Refusing any DOCTYPE stops the parser from processing DTDs and external entities in
            // the client's XML.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dBuilder = dbFactory.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = dBuilder.parse(is);

            doc.getDocumentElement().normalize();

            // feedback is the value from the first resource element that has feedback 1, or else
            // from the last element. With values 0, 1, 0 it is 1; with values 0, 2 it is 2; with
            // no resource elements it stays 0.
            NodeList nList = doc.getElementsByTagName("resource");
            int feedback = 0;
            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);

                NamedNodeMap attr = nNode.getAttributes();

                logger.debug("NAMED ITEM: " + attr.getNamedItem("feedback").getNodeValue());
                feedback = Integer.valueOf(attr.getNamedItem("feedback").getNodeValue());
                if (feedback == 1) {
                    break;
                }

            }
            logger.debug("ID IS: " + jsonObj.get("id"));
            // If the request has an id, the existing record is edited; otherwise a new record
            // supplies the id.
            id = -1;
            boolean creatingNew = true;
            if (jsonObj.get("id") != null) {//если редактируем существующий
                id = Integer.valueOf(jsonObj.get("id").toString());

                logger.debug(String.format("Изменяем кастомный рес-с. newId: %s grade: %s subject: %s theme: %s lesson: %s answers_c: %s\n", id, grade, subject, theme, lesson, feedback));
                MultiServerForm.dm.changeCustomLesson(id, grade, subject, theme, lesson, feedback);
                creatingNew = false;
            } else {//если создаем новый
                logger.debug(String.format("Создаём новый кастомный рес-с. userId: %s grade: %s subject: %s theme: %s lesson: %s answers_c: %s\n", userId, grade, subject, theme, lesson, feedback));
                id = MultiServerForm.dm.createNewCustomLesson(userId, grade, subject, theme, lesson, feedback);
            }
            // The directory is named after the final id, so an edit writes into the existing
            // folder and overwrites data.xml there.
            File newFold = new File(DbManager.path + "custom" + System.getProperty("file.separator") + id);
            if (!newFold.exists()) {
                newFold.mkdirs();
            }

            fos = new FileOutputStream(DbManager.path + "custom" + System.getProperty("file.separator") + id + System.getProperty("file.separator") + "data.xml");

            fos.write(xml.getBytes("utf-8"));
            JSONObject pref_ans = new JSONObject();
            pref_ans.put("createNewMyResource_ans", "newLessonCreated");
            pref_ans.put("newId", id);
            pref_ans.put("creatingNew", creatingNew);

            logger.debug("new CUSTOM ID: " + pref_ans.toJSONString());
            // The id reply goes out before the uploads are read, so the client must start sending
            // its files only after it receives this reply.
            sout.write(getMessageBytes(pref_ans));

            fos.close();
            fos = null;

            // the client then sends every <file> of the resource, followed by thumb.jpg
            NodeList nListf = doc.getElementsByTagName("file");
            // The loop runs one more time than there are file elements. That extra pass, and any
            // node that is not an element, uses the name thumb.jpg.
            for (int i = 0; i < nListf.getLength() + 1; i++) {
                String filename = "thumb.jpg";
                if (i < nListf.getLength()) {
                    Node fileNode = nListf.item(i);
                    if (fileNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element file = (Element) fileNode;
                        filename = file.getAttribute("name");
                    }
                }
                File customFile = new File(DbManager.path + "custom"
                        + System.getProperty("file.separator") + id + System.getProperty("file.separator") + filename);
                // The resolved path must lie inside this resource's folder. A name such as "../x"
                // is rejected before any file is created.
                if (!isInsideFolder(newFold, customFile)) {
                    logger.debug("custom file name rejected: " + filename);
                    throw new ProtocolProcessException("invalid file name");
                }
                // The target file is created or truncated before its upload header is read.
                FileOutputStream fileFos = new FileOutputStream(customFile);

                logger.debug("starting read file: " + filename);
                // Each upload has its own 8-byte header, a size followed by a type. Only type 2
                // has its payload read and saved; for any other type no payload is read and the
                // created file stays empty.
                int customFileSize = din.readInt();
                int customFileType = din.readInt();
                logger.debug(String.format("custom s: %s   custom t: %s ", customFileSize, customFileType));
                byte[] temp = null;
                if (customFileType == 2) {

                    temp = new byte[customFileSize];
                    // readFully blocks until exactly customFileSize bytes arrive, or throws if the
                    // stream ends first.
                    din.readFully(temp);

                    try {
                        // thumb.jpg is stored with its first and middle bytes swapped
                        if (filename.equals("thumb.jpg")) {
                            // For a 10-byte thumbnail, bytes 0 and 5 trade places. Doing the same
                            // swap again restores the original order.
                            byte t = temp[0];
                            temp[0] = temp[temp.length / 2];
                            temp[temp.length / 2] = t;
                        }
                        fileFos.write(temp);
                        fileFos.flush();
                        logger.debug("сохранен кастомный ресурс: " + filename);
                        fileFos.close();
                    } catch (IOException ex) {
                        fileFos.flush();
                        fileFos.close();
                        logger.debug("ошибка сохранения кастомного ресурса:\n", ex);
                        throw new ProtocolProcessException();
                    } finally {
                        temp = null;
                    }
                }
            }

        } catch (FileNotFoundException ex) {
            // All failures are logged and rethrown as ProtocolProcessException, which leaves
            // processInput.
            logger.debug("", ex);
            throw new ProtocolProcessException();
        } catch (IOException ex) {
            logger.debug(ex);
            throw new ProtocolProcessException();
        } catch (SQLException ex) {
            logger.debug(ex);
            throw new ProtocolProcessException();
        } catch (Exception ex) {
            logger.debug(ex);
            throw new ProtocolProcessException();
        } finally {
            // This closes data.xml only when a failure came before its normal close. The normal
            // path sets fos to null after closing.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    logger.debug("ошибка закрытия потока\n", ex);
                }
            }
        }
    }

    /**
     * Sends one file of a custom resource for editing: data.xml as JSON text, and any other file
     * as a raw type-3 frame. A known record whose file is missing gets a fixed placeholder
     * document instead. An unknown record throws.
     */
    private void editCustomResource() throws ProtocolProcessException {

        File custRes;
        String name;
        int id;
        boolean correct;
        boolean record;
        logger.debug("edit custom res");
        // Underscores are stripped, so an id in the form used by search results, such as "_17",
        // still names folder 17.
        id = Integer.valueOf(jsonObj.get("id").toString().replaceAll("_", ""));
        name = jsonObj.get("name").toString();

        custRes = new File(DbManager.path + "custom" + System.getProperty("file.separator") + id
                + System.getProperty("file.separator") + name);
        logger.debug(custRes.getAbsolutePath());

        // The file must exist and must stay inside the resource's own folder. A name that climbs
        // out of it falls to the placeholder branch below.
        correct = custRes.exists() && isInsideFolder(new File(DbManager.path + "custom" + System.getProperty("file.separator") + id), custRes);
        record = MultiServerForm.dm.isCustomResourceExists(id);
        logger.debug("IS EX: " + record);
        if (record) {
            if (correct && record) {
                byte[] buffer = new byte[(int) custRes.length()];
                FileInputStream fis;
                try {
                    fis = new FileInputStream(custRes);
                    fis.read(buffer);
                    fis.close();
                    fis = null;

                    // data.xml is decoded as UTF-8 and wrapped in a JSON reply. Any other file
                    // goes out unchanged as bytes.
                    if (name.equalsIgnoreCase("data.xml")) {
                        JSONObject responce = new JSONObject();
                        responce.put("editCustomResource_ans", "sendingFileData");
                        responce.put("data", new String(buffer, "utf-8"));
                        sout.write(getMessageBytes(responce.toJSONString()));
                        responce = null;
                        logger.debug("xml отправлен ");
                    } else {
                        sout.write(getMessageBytes(buffer, 3));
                        logger.debug("файл кастомнго ресурса " + id + " под именем " + name + " отправлен ");
                    }
                    buffer = null;

                } catch (FileNotFoundException ex) {
                    logger.debug(ex);
                    throw new ProtocolProcessException();
                } catch (IOException ex) {
                    logger.debug(ex);
                    throw new ProtocolProcessException();
                } catch (Exception ex) {
                    logger.debug(ex);
                    throw new ProtocolProcessException();
                }
            } else {
                // The substitute is a fixed placeholder document with a single text element, sent
                // with the same reply key as a real data.xml.
                try {
                    String xml = "<root name=\"null\" id=\""
                            + "" + "\" grade=\""
                            + "Для всех" + "\" subject=\""
                            + "Русский" + "\" className=\""
                            + "Выберите название" + "\">\n"
                            + "  " + "<text type=\"text\" name=\"0.txt\" size=\"45\" value=\"" + "РЕСУРС УДАЛЁН"
                            + "\" x=\"" + "200"
                            + "\" y=\"" + "150"
                            + "\" width=\"" + "517.45"
                            + "\" height=\"" + "72.1"
                            + "\" color=\"" + "13369344"
                            + "\" bold=\"" + "true"
                            + "\" italic=\"" + "false"
                            + "\" index=\"" + "1" + "\"/>\n"
                            + "</root>";

                    JSONObject responce = new JSONObject();
                    responce.put("editCustomResource_ans", "sendingFileData");
                    responce.put("data", xml);
                    sout.write(getMessageBytes(responce));
                    responce = null;
                    logger.debug("xml отправлен\n");
                } catch (IOException ex) {
                    logger.debug(ex);
                    throw new ProtocolProcessException();
                } catch (Exception ex) {
                    logger.debug(ex);
                    throw new ProtocolProcessException();
                }
            }
        } else {
            logger.debug("custom res file failure in edit: " + id);
            throw new ProtocolProcessException("custom res not found");
        }
    }

    /**
     * Streams a video by name from DbManager.path/video as a type-4 message. Names that resolve
     * outside that folder are refused.
     */
    private void sendFlv() throws ProtocolProcessException {

        try {
            String path = jsonObj.get("name").toString();
            File videoFile = new File(DbManager.path + "video" + System.getProperty("file.separator") + path);
            // This check compares canonical paths, so both ".." segments and absolute names are
            // caught.
            if (!isInsideFolder(new File(DbManager.path + "video"), videoFile)) {
                logger.debug("video name rejected: " + path);
                throw new ProtocolProcessException();
            }
            sendMessageBytes(videoFile, 4);
            logger.debug("отправлен файл .flv - " + videoFile.getCanonicalPath());
        } catch (IOException ex) {
            logger.debug(ex);
            throw new ProtocolProcessException();
        } catch (Exception ex) {
            logger.debug("Ошибка: вероятно, пустой массив байтов на запись в сокет");
            logger.debug(ex);
            throw new ProtocolProcessException();
        }
    }

    /**
     * Sends a file as one frame without loading it fully into memory: an 8-byte header of length
     * and type, then the contents in 1 KB chunks. It writes straight to sout, and anything still
     * buffered in bout is not flushed first.
     */
    private void sendMessageBytes(File file, int msgType) throws ProtocolProcessException {

        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            long fileSize;
            fileSize = file.length();
            // The long file length is cast to int for the 4-byte length field.
            byte[] sizeBuffer = ByteBuffer.allocate(8).putInt((int) fileSize).putInt(msgType).array();
            // There is a fixed 100 ms pause before the header is written, which delays every file
            // sent this way.
            Thread.sleep(100);
            sout.write(sizeBuffer);

            sout.flush();
            sizeBuffer = null;
            byte[] buffer = new byte[1024];
            int len, totalRead = 0;

            while ((len = fin.read(buffer, 0, buffer.length)) != -1) {
                sout.write(buffer, 0, len);
                totalRead += len;
            }
            sout.flush();

        } catch (FileNotFoundException ex) {

            logger.debug(ex);
            throw new ProtocolProcessException();
        } catch (IOException ex) {
            logger.debug(ex);
            throw new ProtocolProcessException();
        } catch (InterruptedException ex) {
            logger.debug(ex);
            throw new ProtocolProcessException();
        } finally {
            try {
                fin.close();
            } catch (IOException ex) {
                logger.debug(ex);
                throw new ProtocolProcessException();
            }
        }
    }

   
    private void updateTree() {
        reloadTree();
    }

    /**
     * Deletes a custom resource. The database record is kept while an assignment still uses it,
     * but the files in its folder are deleted either way. If the resource was published, it is
     * unpublished and the new common branch is broadcast.
     */
    private void deleteCustomResource() {
        int id;
        logger.debug("delete custom res");
        id = Integer.valueOf(jsonObj.get("id").toString());
        try {
            // The published flag is read before the record may be deleted, because it cannot be
            // read afterwards.
            boolean published = MultiServerForm.dm.isPublished(id);

            if (!MultiServerForm.dm.isInAssignment(id)) {
                MultiServerForm.dm.deleteCustomResource(id);
                logger.debug("кастомный ресурс " + id + " все еще используется в задании");
            }

            File custRes = new File(DbManager.path + "custom" + System.getProperty("file.separator") + id);
            if (custRes.exists()) {
                // Only files directly in the folder are deleted. The folder itself is removed only
                // if it ends up empty, since File.delete does not remove a non-empty directory.
                File[] files = custRes.listFiles();
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
                custRes.delete();
            }
            if (published) {
                MultiServerForm.dm.setCustomResourcePublished(id, false);
                sendPublishedBranchChanged();
            }
        } catch (SQLException ex) {
            logger.debug(ex);
        }
        logger.debug("кастомный ресурс " + id + " удален");
    }

    /**
     * groups maps each group id to a comma-separated list of student ids. The assignment is stored
     * first, and only then pushed to those students who are online.
     */
    private void assignAssignment() {
        logger.debug("assignAssignment: " + jsonObj);
        int assId = 0;
        JSONObject groups = null;
        groups = (JSONObject) jsonObj.get("groups");
        assId = Integer.valueOf(jsonObj.get("assignment_id").toString());

        try {
            MultiServerForm.dm.setAssignmentToStudents(assId, groups);
            brodacastAssignmentAssignToStudents(assId, groups);

        } catch (SQLException ex) {
            logger.debug(ex);
        }
    }

    /**
     * Cancels a student's copy of an assignment according to its status. A pending copy is
     * deleted, and an active copy is finished, saving the journal so far. An online student is
     * told in both cases. A missing status, or one that is already finished, sends no notice.
     */
    private void deleteAssignedAsssignment() {
        int studentId = 0;
        int assId = 0;
        int groupId = 0;
        studentId = Integer.valueOf(jsonObj.get("student_id").toString());
        assId = Integer.valueOf(jsonObj.get("assignment_id").toString());
        groupId = Integer.valueOf(jsonObj.get("group_id").toString());

        try {
            if (!MultiServerForm.dm.userExists(studentId)) {
                return;
            };
            String assStatus = MultiServerForm.dm.getDeletingAssignmentStatus(studentId, assId, groupId);
            logger.debug("Deleting assignment status: " + assStatus);
            MultiServerThread st = this.client.getServer().getClient(studentId);
            if (assStatus.equalsIgnoreCase("pending")) {
                MultiServerForm.dm.deleteAssignedAssignmentByStatus(studentId, assId, groupId, assStatus);
            }
            // finishAssignment() reads assignment_id, student_id, teacher_id and group_id from
            // this same request, so a teacher_id field must be present too.
            if (assStatus.equalsIgnoreCase("active")) {
                finishAssignment();
            }

            // For an active copy, setting the student's assignment to null here repeats what
            // finishAssignment already did when the ids matched.
            if (st != null && (!assStatus.isEmpty() && !assStatus.equalsIgnoreCase("finished"))) {
                JSONObject teacherAnswer = new JSONObject();
                JSONObject updateInfo = new JSONObject();
                updateInfo.put("studentId", studentId);
                updateInfo.put("assId", assId);
                updateInfo.put("groupId", groupId);
                updateInfo.put("message", "assignmentRemoved");
                updateInfo.put("text", "Задание отменено учителем.");
                teacherAnswer.put("studentAssUpdate", updateInfo);
                st.sendStringToUser(teacherAnswer.toJSONString());
                if (assStatus.equalsIgnoreCase("active")) {
                    st.getProtocol().setActiveAssignment(null);
                }
            }
        } catch (SQLException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Returns the lesson list of an assignment in one of two modes. When a student starts work
     * before the deadline, it builds an ActiveAssignment, marks the copy active and may start a
     * timer. Otherwise it looks up the stored lessons of the copy named by assToUsersId. A start
     * after the deadline returns an empty list with isDateExpired "true".
     */
    private void requestAssignmentLessons() {
        int assId = 0;
        int studentId = 0;
        int teacherId = 0;
        int groupId = 0;
        boolean studentStarting;
        String tempDelayTime = "";
        assId = Integer.valueOf(jsonObj.get("assignment_id").toString());
        studentId = Integer.valueOf(jsonObj.get("student_id").toString());
        teacherId = Integer.valueOf(jsonObj.get("teacher_id").toString());
        groupId = Integer.valueOf(jsonObj.get("group_id").toString());
        // Boolean.valueOf gives true only for "true", ignoring case; any other text counts as a
        // review request.
        studentStarting = Boolean.valueOf(jsonObj.get("student_starting").toString());
        if (jsonObj.containsKey("delay_time")) {
            tempDelayTime = jsonObj.get("delay_time").toString();

        }

        logger.debug("student starting: " + studentStarting);
        try {
            if (!MultiServerForm.dm.userExists(studentId) || !MultiServerForm.dm.assExists(assId)) {
                return;
            }
            ArrayList<String> selectedToInsertIntoJournal = null;
            ArrayList<String> resources = MultiServerForm.dm.getAssignmentResourcesInfoIds(assId);
            ArrayList<String> names = null;
            HashMap<String, Integer> answersCounts = new HashMap<String, Integer>();
            // The deadline is a dd/MM/yyyy day. The assignment expires only when today is strictly
            // after that day, so the deadline day itself is still open.
            boolean isDateExpired = isDateExpired(tempDelayTime);
            if (studentStarting) {
                if (!isDateExpired) {
                    selectedToInsertIntoJournal = MultiServerForm.dm.getAssignmentResourcesIds(assId);
                    // The new ActiveAssignment replaces any previous one on this connection
                    // without saving it.
                    activeAssignment = new ActiveAssignment(selectedToInsertIntoJournal, resources, this);

                    logger.debug("в requestAssignmentLessons выбрано для журнала флешек: " + selectedToInsertIntoJournal.size());
                    int assToUsersId = MultiServerForm.dm.getAssignmetsToUsersId(studentId, assId, groupId);

                    activeAssignment.setAssId(assId);
                    activeAssignment.setStudentId(studentId);
                    activeAssignment.setTeacherId(teacherId);
                    activeAssignment.setGroupId(groupId);
                    activeAssignment.setAssToUserId(assToUsersId);
                    activeAssignment.setAnswersCount(MultiServerForm.dm.countAssignmetAnswers(assId));
                    MultiServerForm.dm.setAssignmentsToUsersStatus(assToUsersId, "active");
                    // The time column holds a limit in minutes; an empty value means the
                    // assignment has no timer.
                    Object assTimeString = MultiServerForm.dm.getOneCellValue("time", "assignments", assId);
                    if (assTimeString != null && !assTimeString.toString().isEmpty()) {
                        //ставим таймер
                        setTaskTimer(Long.valueOf(assTimeString.toString()), assToUsersId, assId, studentId, teacherId, groupId);
                    }
                    answersCounts = MultiServerForm.dm.getAssignmentAnswersCounts(selectedToInsertIntoJournal);
                }

            } else {
                // Review mode needs the assToUsersId field and uses the stored resource list of
                // that copy, not the assignment's current list.
                int assToUsersId = Integer.valueOf(jsonObj.get("assToUsersId").toString());
                selectedToInsertIntoJournal = MultiServerForm.dm.getAssignmentToUserResources(assToUsersId);
                resources = MultiServerForm.dm.getAssignmentToUserResourcesInfoIds(selectedToInsertIntoJournal);
            }
            logger.debug("assInfoIds: " + resources);
            names = MultiServerForm.dm.getAssignmentLessonsNames(selectedToInsertIntoJournal, resources);
            logger.debug("lessonsNames: " + names);

            JSONObject temp = new JSONObject();
            JSONArray answers = new JSONArray();
            // When nothing was selected, size is -1 and the loop does not run. The names and
            // resources lists are read at the same positions as the ids.
            int size = (selectedToInsertIntoJournal != null ? selectedToInsertIntoJournal.size() : -1);
            for (int i = 0; i < size; i++) {
                JSONObject newRes = new JSONObject();
                newRes.put("id", selectedToInsertIntoJournal.get(i));
                newRes.put("name", names.get(i));
                newRes.put("infoId", resources.get(i));
                answers.add(newRes);
            }

            temp.put("requestAssignmentLessons_ans", answers);
            temp.put("answersCounts", answersCounts);
            temp.put("isDateExpired", isDateExpired ? "true" : "false");
            dout.write(getMessageBytes(temp));
            logger.debug(temp);
            // The teacher is notified only for a real start, not for a review or an expired
            // attempt.
            MultiServerThread st = this.client.getServer().getClient(teacherId);
            if (st != null && studentStarting && !isDateExpired) {
                JSONObject statusAnswer = new JSONObject();
                JSONObject updateInfo = new JSONObject();
                updateInfo.put("message", "started");
                updateInfo.put("assId", assId);
                updateInfo.put("studentId", studentId);
                updateInfo.put("groupId", groupId);
                statusAnswer.put("assStatusUpdateMessage", updateInfo);
                updadeAssignmentProgressForTeacher(st, assId, studentId, statusAnswer.toJSONString());

            }
        } catch (SQLException ex) {
            logger.debug(ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.debug(ex.getMessage(), ex);
        } catch (Exception ex) {
            logger.debug(ex.getMessage(), ex);
        }
    }

    /**
     * Records the progress of one lesson into the running assignment and forwards the updated
     * progress to the teacher when the teacher is online. With no running assignment, the message
     * is ignored.
     */
    private void lessonStateChanged() {
        int assId;
        int teacherId;
        int studentId;
        int groupId;
        String lessonResId;
        String lessonInfoId;
        String journalEntry;

        assId = Integer.valueOf(jsonObj.get("assignment_id").toString());
        lessonResId = jsonObj.get("lesson_id").toString();
        lessonInfoId = jsonObj.get("lesson_infoId").toString();
        studentId = Integer.valueOf(jsonObj.get("student_id").toString());
        teacherId = Integer.valueOf(jsonObj.get("teacher_id").toString());
        groupId = Integer.valueOf(jsonObj.get("group_id").toString());
        journalEntry = jsonObj.get("statistic").toString();

        logger.debug("ACTIVE: " + activeAssignment);
        if (activeAssignment == null) {
            return;
        }
        activeAssignment.putJournalEntry(lessonResId, lessonInfoId, journalEntry);
        MultiServerThread st = this.client.getServer().getClient(teacherId);

        if (st != null) {
            updadeAssignmentProgressForTeacher(st, assId, studentId, activeAssignment.getUpdateMessage().toJSONString());
        }

    }

    /**
     * With all four ids set to zero, the overload below reads them from the current request.
     */
    private synchronized void finishAssignment() {
        finishAssignment(0, 0, 0, 0);
    }

    /**
     * Cancels the timer, marks the copy finished, and saves the journal entries held in memory. On
     * a teacher connection it saves the student's live assignment if that is the same one. On a
     * student connection it saves its own and tells the teacher. It is synchronized on this
     * object, so a timer-driven finish and a request-driven finish on the same connection do not
     * interleave.
     */
    private synchronized void finishAssignment(int assignmentId, int studentId, int teacherId, int groupId) {
        if (assignmentId == 0 && studentId == 0 && teacherId == 0 && groupId == 0) {
            assignmentId = Integer.valueOf(jsonObj.get("assignment_id").toString());
            studentId = Integer.valueOf(jsonObj.get("student_id").toString());
            teacherId = Integer.valueOf(jsonObj.get("teacher_id").toString());
            groupId = Integer.valueOf(jsonObj.get("group_id").toString());
        }
        try {
            // The timer is cancelled first, so a finish by request cannot be followed by the
            // time-limit task firing.
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            MultiServerForm.dm.finishAssignment(assignmentId, studentId, groupId);
            if (userType.equalsIgnoreCase("teacher")) {
                MultiServerThread st = this.client.getServer().getClient(studentId);

                ActiveAssignment studentAssignment = st != null ? st.getActiveAssignment() : null;
                // The live journal is saved only when the student's running assignment has the
                // same id, so finishing one assignment cannot overwrite another one's journal.
                if (studentAssignment != null && studentAssignment.getAssId() == assignmentId) {
                    MultiServerForm.dm.setJournalEntries(studentAssignment.getAssToUserId(), studentAssignment.getJournalEntries());
                    st.setActiveAssignment(null);
                }

            }
            if (userType.equalsIgnoreCase("student")) {
                MultiServerForm.dm.setJournalEntries(activeAssignment.getAssToUserId(), activeAssignment.getJournalEntries());
                activeAssignment = null;
                MultiServerThread st = this.client.getServer().getClient(teacherId);
                if (st != null) {
                    JSONObject statusAnswer = new JSONObject();
                    JSONObject updateInfo = new JSONObject();
                    updateInfo.put("message", "finished");
                    updateInfo.put("assId", assignmentId);
                    updateInfo.put("studentId", studentId);
                    updateInfo.put("groupId", groupId);
                    statusAnswer.put("assStatusUpdateMessage", updateInfo);
                    updadeAssignmentProgressForTeacher(st, assignmentId, studentId, statusAnswer.toJSONString());

                }
            }
        } catch (SQLException ex) {
            logger.debug(ex);
        }
    }

    /**
     * Parses the id with Integer.valueOf and delegates to the int version.
     */
    public ArrayList<Integer> resetStudentAssignments(String studentId) {
        return resetStudentAssignments(Integer.valueOf(studentId));
    }

    /**
     * Abandons whatever assignment is running on this connection. It cancels the timer, resets the
     * copies in the database, and tells the teachers returned by the reset that the assignment is
     * pending again. It returns that teacher list, or null when nothing was running or the
     * database call failed.
     */
    public ArrayList<Integer> resetStudentAssignments(int studentId) {
        if (timer != null || activeAssignment != null) {
            try {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
                ArrayList<Integer> temp = MultiServerForm.dm.resetStudentAssignments(studentId);
                if (activeAssignment != null) {
                    sendResetAssignmentsToTeachers(temp, activeAssignment);
                }
                activeAssignment = null;
                return temp;

            } catch (SQLException ex) {

                logger.debug(ex);
            }
        }
        return null;

    }

    /**
     * Builds one "pending" status message and sends it to each listed teacher that is online.
     * Offline teachers are skipped.
     */
    public void sendResetAssignmentsToTeachers(ArrayList<Integer> teachers, ActiveAssignment activeAssignment) {
        JSONObject statusAnswer = new JSONObject();
        JSONObject updateInfo = new JSONObject();
        updateInfo.put("message", "pending");
        updateInfo.put("assId", activeAssignment.getAssId());
        updateInfo.put("studentId", activeAssignment.getStudentId());
        updateInfo.put("groupId", activeAssignment.getGroupId());
        statusAnswer.put("assStatusUpdateMessage", updateInfo);
        for (Integer i : teachers) {
            MultiServerThread st = this.client.getServer().getClient(i);
            if (st != null) {
                updadeAssignmentProgressForTeacher(st, activeAssignment.getAssId(), activeAssignment.getStudentId(), statusAnswer.toJSONString());
            }
        }
    }

    /**
     * Hands the message to the teacher's connection. The assignment and student ids are not added
     * to it.
     */
    public void updadeAssignmentProgressForTeacher(MultiServerThread st, int assId, int studentId, String message) {
        st.sendStringToUser(message);
    }

    /**
     * Called from other connections' threads and from the timer thread. Being synchronized keeps
     * frames from different threads from interleaving inside bout, and the flush sends each frame
     * at once.
     */
    public synchronized void sendStringToUser(String answer) {
        try {
            byte[] data = getMessageBytes(answer);
            bout.write(data);
            bout.flush();
            data = null;
            logger.debug("sendStringToUser(): " + this.currentUserId + "     " + answer);
        } catch (Exception ex) {

            logger.debug(ex);
        }
    }

    /**
     * Package-private accessor for the session user id. It returns 0 before a login succeeds.
     */
    int getUserId() {
        return this.currentUserId;
    }

    /**
     * Replies with writeBoolean saying whether the given id has a live session.
     */
    private void sendIsAuthorised() {
        int id;

        id = Integer.valueOf(jsonObj.get("id").toString());
        try {
            boolean result = this.client.getServer().isAuthorised(id);
            logger.debug("ZASHLI BOOL " + result);
            dout.writeBoolean(result);
        } catch (IOException ex) {
            logger.debug(ex);
        }

    }

    public String getUserType() {
        return this.userType;
    }

    /**
     * Sends a student's online status to every teacher connection through the server.
     */
    public void broadcastLoggedStatusToTeachers(boolean status) {
        JSONObject updateInfo = new JSONObject();
        JSONObject answer = new JSONObject();
        updateInfo.put("studentId", this.currentUserId);
        updateInfo.put("status", status);
        answer.put("studentStatusUpdate", updateInfo);
        MultiServerForm.mainLink.getServer().sendToAllUsersByType("teacher", answer.toJSONString());
    }

    /**
     * Pushes an "assignmentAdded" notice to each online student listed in groups. A single
     * assignment object copied from the database row is reused; its group and teacher fields are
     * set again before each send, so each message carries that student's group.
     */
    public void brodacastAssignmentAssignToStudents(int assId, JSONObject groups) {
        try {
            Map assignmentDetailes = MultiServerForm.dm.getAssignmentData(assId);
            JSONObject assignment = new JSONObject(assignmentDetailes);
            for (Object key : groups.keySet()) {

                // Each group value is comma-separated text, and every entry must parse as an int.
                String[] studentIds = groups.get(key).toString().split(",");

                for (int i = 0; i < studentIds.length; i++) {
                    int studentId = Integer.valueOf(studentIds[i]);
                    MultiServerThread st = this.client.getServer().getClient(studentId);
                    if (st != null) {
                        JSONObject statusAnswer = new JSONObject();
                        JSONObject updateInfo = new JSONObject();
                        updateInfo.put("message", "assignmentAdded");
                        // The teacher's name is looked up from the row's id_users for every
                        // student, which means three lookups per message.
                        assignment.put("groupId", key);
                        assignment.put("groupName", MultiServerForm.dm.getOneCellValue("group_name", "groups", Integer.valueOf((key.toString()))));
                        assignment.put("teacherName", MultiServerForm.dm.getOneCellValue("name", "users", Integer.valueOf((assignment.get("id_users").toString()))));
                        assignment.put("teacherSurname", MultiServerForm.dm.getOneCellValue("surname", "users", Integer.valueOf((assignment.get("id_users").toString()))));
                        assignment.put("teacherPatronymic", MultiServerForm.dm.getOneCellValue("patronymic", "users", Integer.valueOf((assignment.get("id_users").toString()))));
                        updateInfo.put("assParams", assignment);
                        statusAnswer.put("studentAssUpdate", updateInfo);
                        st.sendStringToUser(statusAnswer.toJSONString());
                    }
                }
            }

        } catch (SQLException ex) {
            logger.debug(ex);
        }
    }

    /**
     * Returns a student's finished assignments for one teacher and group, sorted as the client
     * requests. Unknown students get no reply. The two logging lines after the write build the
     * frame a second time only to report its size.
     */
    private void studentJuornal() {
        int studentId = 0;
        int teacherId = 0;
        int groupId = 0;
        String sortType = "";
        String sortDirection = "";

        studentId = Integer.valueOf(jsonObj.get("student_id").toString());
        teacherId = Integer.valueOf(jsonObj.get("teacher_id").toString());
        groupId = Integer.valueOf(jsonObj.get("group_id").toString());
        sortType = jsonObj.get("sortType").toString();
        sortDirection = jsonObj.get("sortDirection").toString();

        try {
            if (!MultiServerForm.dm.userExists(studentId)) {
                return;
            };
            JSONObject temp = new JSONObject();
            temp.put("studentJuornal_ans", MultiServerForm.dm.getStudentFinishedAssignments(studentId, teacherId, groupId, sortType, sortDirection));

            dout.write(getMessageBytes(temp));
            dout.flush();

            logger.debug("answer: " + temp);
            logger.debug("bytes: " + temp.toJSONString().getBytes().length);
            logger.debug("bytes with header: " + getMessageBytes(temp).length);
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (Exception ex) {
            logger.debug(ex);
        }

    }

    /**
     * Like the student journal, but without the group filter, which the four-argument database
     * overload handles.
     */
    private void teacherJuornal() {
        int studentId = 0;
        int teacherId = 0;
        String sortType = "";
        String sortDirection = "";

        studentId = Integer.valueOf(jsonObj.get("student_id").toString());
        teacherId = Integer.valueOf(jsonObj.get("teacher_id").toString());
        sortType = jsonObj.get("sortType").toString();
        sortDirection = jsonObj.get("sortDirection").toString();

        try {
            if (!MultiServerForm.dm.userExists(studentId)) {
                return;
            }

            JSONObject temp = new JSONObject();
            temp.put("teacherJuornal_ans", MultiServerForm.dm.getStudentFinishedAssignments(studentId, teacherId, sortType, sortDirection));

            dout.write(getMessageBytes(temp));
            dout.flush();
            logger.debug("answer: " + temp);
            logger.debug("bytes: " + temp.toJSONString().getBytes().length);
            logger.debug("bytes with header: " + getMessageBytes(temp).length);
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (Exception ex) {
            logger.debug(ex);
        }

    }

    /**
     * Rebuilds the resource tree for a user and sends it as reloadTree_ans. This tree has an
     * all-materials branch that the login tree lacks; it adds the user's own materials, the common
     * materials and the archived assignments with their resource ids.
     */
    private void reloadTree() {

        int userId = Integer.valueOf(jsonObj.get("id").toString());
        String type = jsonObj.get("type").toString();
        TreeXml treeXml = new TreeXml();
        try {

            treeXml.createAllMaterialsXml(MultiServerForm.dm.getAllResInfo());

            ArrayList<LinkedHashMap<String, String>> customRes = MultiServerForm.dm.getAllCustomResInfo(userId);
            if (!customRes.isEmpty()) {
                treeXml.createMyMaterialsXml(customRes, "Мои материалы");
            }

            ArrayList<LinkedHashMap<String, String>> commonRes = MultiServerForm.dm.getAllCommonResInfo();

            if (!commonRes.isEmpty()) {
                treeXml.createPublishedMaterialsXml(commonRes, "Общие материалы");
            }

            ArrayList<HashMap<String, String>> assignmentInfo = null;

            assignmentInfo = MultiServerForm.dm.getArchievedAssignments(userId);
            if (!assignmentInfo.isEmpty()) {
                for (HashMap ainfo : assignmentInfo) {
                    int assignment_id = Integer.valueOf((String) ainfo.get("id"));
                    ainfo.put("ids", MultiServerForm.dm.getAssignmentResourcesInf(assignment_id).toString());
                }
                treeXml.createArchivedAssignments(assignmentInfo, "Архив заданий");
            }

            JSONObject pref_ans = new JSONObject();
            pref_ans.put("reloadTree_ans", treeXml.createTreeXml());
            dout.write(getMessageBytes(pref_ans));
            logger.debug("answer: " + pref_ans);
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (Exception ex) {
            logger.debug(ex);
        }

    }

    /**
     * Sets a single timer that finishes the assignment when its time limit runs out, replacing any
     * earlier timer. new Timer() starts its own background thread.
     */
    private void setTaskTimer(long assTime, final int assToUserId, final int assId, final int studentId, final int teacherId, final int groupId) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // assTime is given in minutes
        timer = new Timer();
        // Minutes become milliseconds in long arithmetic. For example, 45 gives 45 * 60 * 1000 =
        // 2,700,000 ms.
        timer.schedule(new AssignmentTimerTask(assToUserId, assId, studentId, teacherId, groupId), assTime * 60 * 1000);

    }

    /**
     * Sends the server's current date as dd/MM/yyyy, the same format that deadlines are compared
     * in.
     */
    public void getDate() {
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date date = new Date();
        JSONObject answer = new JSONObject();
        answer.put("getDate_ans", dateFormat.format(date));
        try {
            dout.write(getMessageBytes(answer));
        } catch (Exception ex) {
            logger.debug(ex);
        }
        logger.debug("ответ: " + answer.toJSONString());
    }

    /**
     * Returns the assignments whose deadline has not passed. Each overdue assignment gets its
     * journal entries created from the resource list and is finished as pending, and it is left
     * out of the result. An assignment whose deadline fails to parse, or whose database update
     * fails, is also left out.
     */
    private Map<Integer, LinkedHashMap<String, String>> checkStudentDelayedAssignments(Map<Integer, LinkedHashMap<String, String>> assignments) {
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date date = new Date();
        // Today's date is formatted and parsed back, which drops the time of day. Both sides of
        // the comparison are then midnight of their day.
        String dateToday = dateFormat.format(date);

        Map<Integer, LinkedHashMap<String, String>> newAssignments = new LinkedHashMap<Integer, LinkedHashMap<String, String>>();
        for (Map.Entry<Integer, LinkedHashMap<String, String>> e : assignments.entrySet()) {
            LinkedHashMap<String, String> curAss = e.getValue();
            try {
                String delayTime = curAss.get("delay_time");

                boolean assTimeOver = false;
                // An empty delay_time means no deadline, so the assignment is kept.
                if (!delayTime.isEmpty()) {
                    Date date1 = null;
                    date1 = dateFormat.parse(delayTime);

                    Date dateCurrent = dateFormat.parse(dateToday);

                    // after is strict, so the assignment is overdue from the day after the
                    // deadline onward.
                    assTimeOver = dateCurrent.after(date1);
                }

                if (assTimeOver) {
                    logger.debug(e);
                    int toUserId = Integer.valueOf(curAss.get("assignments_to_users_id"));
                    int studentId = Integer.valueOf(curAss.get("student_id"));
                    int groupId = Integer.valueOf(curAss.get("group_id"));
                    ArrayList<String> temp = MultiServerForm.dm.getAssignmentResourcesIds(e.getKey());
                    MultiServerForm.dm.setNewJournalEntry(toUserId, temp);
                    //finish assignment as pending
                    MultiServerForm.dm.finishAssignment(e.getKey(), studentId, groupId, "pending");
                } else {
                    newAssignments.put(e.getKey(), e.getValue());
                }
            } catch (java.text.ParseException ex) {
                // A parse failure is logged, and the entry is dropped from the result because the
                // put is never reached.
                logger.debug(ex);

            } catch (SQLException ex) {
                logger.debug(ex);
            }
        }
        return newAssignments;
    }

    /**
     * Underscores are stripped from the id, as in search results. Unlike togglePublish, this sends
     * no reply and no broadcast.
     */
    private void setCustomResourcePublished() {
        int id = 0;
        boolean publish = false;

        id = Integer.valueOf(jsonObj.get("id").toString().replaceAll("_", ""));
        publish = Boolean.valueOf(jsonObj.get("publish").toString());

        try {
            MultiServerForm.dm.setCustomResourcePublished(id, publish);
        } catch (SQLException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Writes one cell, choosing table, column and row id from the request. No reply is sent.
     */
    private void setOneCellValueById() {
        String table = null;
        String col = null;
        String newValue = null;
        int id = 0;

        table = jsonObj.get("table").toString();
        col = jsonObj.get("column").toString();
        newValue = jsonObj.get("newValue").toString();
        id = Integer.valueOf(jsonObj.get("id").toString());

        try {
            MultiServerForm.dm.setOneCellValueById(table, col, newValue, id);
        } catch (SQLException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Replies with the int that checkAdminPass returns for the given password.
     */
    private void checkAdminPass() {
        String pass = null;
        pass = jsonObj.get("oldPass").toString();

        try {
            int answer = MultiServerForm.dm.checkAdminPass(pass);
            dout.writeInt(answer);
        } catch (IOException ex) {
            logger.debug(ex);
        } catch (SQLException ex) {
            logger.debug(ex);
        }
    }

    /**
     * Sets one variant for a teacher across several groups. groups arrives as JSON text and is
     * parsed again here. Keys must be numeric strings, and each value is a comma-separated list of
     * student ids; students that do not exist are skipped.
     */
    private void changeVariant() {
        int teacherId = Integer.valueOf(jsonObj.get("teacherId").toString());
        int variant = Integer.valueOf(jsonObj.get("variant").toString());
        JSONParser prsr = new JSONParser();
        JSONObject groups = null;
        try {
            groups = (JSONObject) prsr.parse(jsonObj.get("groups").toString());
            for (Object key : groups.keySet()) {
                int groupId = Integer.valueOf((String) key);

                String[] studentIds = groups.get(key).toString().split(",");
                for (int i = 0; i < studentIds.length; i++) {
                    if (!MultiServerForm.dm.userExists(studentIds[i])) {
                        continue;
                    }
                    MultiServerForm.dm.setVariant(teacherId, variant, groupId, Integer.valueOf(studentIds[i]));
                }
            }
        } catch (ParseException ex) {
            logger.debug(ex);
        } catch (SQLException ex) {
            logger.debug(ex);
        }
    }

    /**
     * The student id is the session user, so a client can only read its own variant. The variant
     * is sent as a string inside a JSON frame.
     */
    private void getStudentVariant() {

        String variant = "-1";
        int teacherId = Integer.valueOf(jsonObj.get("teacherId").toString());
        int groupId = Integer.valueOf(jsonObj.get("groupId").toString());
        try {
            variant = Integer.toString(MultiServerForm.dm.getVariant(teacherId, currentUserId, groupId));
            JSONObject temp = new JSONObject();
            temp.put("getStudentVariant_ans", variant);
            dout.write(getMessageBytes(temp));
            dout.flush();

            logger.debug("getStudentVariant_ans: " + temp);
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (Exception ex) {
            logger.debug(ex);
        }

    }

    /**
     * Replies with the count of users of the given type through writeInt.
     */
    public void checkUsedUsersOfType() {
        String type = null;
        Integer users = null;
        type = jsonObj.get("usersType").toString();

        try {
            users = MultiServerForm.dm.countUsersOfType(type);
            dout.writeInt(users);
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }
    }

    /**
     * The limit comes from the main form, not from the database.
     */
    public void getMaxUserTypeCount() {
        String type = null;
        Integer answer = null;
        type = jsonObj.get("usersType").toString();
        try {
            answer = MultiServerForm.mainLink.getMaxUserTypeCount(type);
            dout.writeInt(answer);
        } catch (IOException ex) {
            logger.debug(ex);
        }
    }

    /**
     * Marks this session as the installer unless another installer is already running. It replies
     * "busy" or "logged" with writeUTF.
     */
    public void installerLogin() {
        try {
            boolean result = MultiServerForm.mainLink.getServer().anotherInstallerRunning();
            String answer = null;
            if (!result) {
                userLogin = "installer";
                userType = "installer";
            }
            answer = result ? "busy" : "logged";
            dout.writeUTF(answer);
            logger.debug("ответ установщику: " + answer);
        } catch (Exception ex) {
            logger.debug(ex);
        }
    }

    /**
     * Disconnects every client and then closes the database and sets the shared dm to null.
     * Database handlers on any connection need installerStartRequest to reopen it first.
     */
    public void installerStopRequest() {
        //1 close clients
        MultiServer multiServer = client.getServer();
        if (multiServer != null) {
            multiServer.disconnectAllClients();
        }
        //2 close db
        if (MultiServerForm.dm != null) {
            try {
                MultiServerForm.dm.connClose();
                MultiServerForm.dm = null;
            } catch (SQLException ex) {
                logger.debug(ex);
            }
        }
    }

    /**
     * Disconnects all clients but leaves the database open.
     */
    public void clientsClearRequest() {
        MultiServer multiServer = client.getServer();
        if (multiServer != null) {
            multiServer.disconnectAllClients();
        }
    }

    /**
     * Asks the main form to exit.
     */
    public void programExitRequest() {
        MultiServerForm.mainLink.exit();
    }

    public void installerStartRequest() {
        //открываем базу
        if (MultiServerForm.dm == null) {
            MultiServerForm.dm = new DbManager();
            MultiServerForm.dm.openConnection("examen.db");
            MultiServerForm.dm.setTreeLastModifiedDate(new Date().getTime());
            MultiServerForm.mainLink.createDefaultTree();
        }
        //включаем список дисциплин
        MultiServerForm.mainLink.toggleUpdatePanelTab();
    }

    /**
     * Adds a panel button for a discipline that has none yet. If the discipline checker reports
     * it, the type is replaced by a fixed label. The balloon is shown whether or not a button was
     * added.
     */
    public void installerAddButtonRequest() {
        logger.debug("Add button request gotten");
        String discName = jsonObj.get("discName").toString();
        String discType = jsonObj.get("discType").toString();
        if (MultiServerForm.mainLink.getButtonByDiscName(discName) == null) {
            //проверяем на дизактивацию тоже
            if (MultiServerForm.mainLink.getChecker().checkDiscActivation(discName)) {
                discType = "деактивировать";
            }
            MultiServerForm.mainLink.addButton(discName, discType);
        }
        MultiServerForm.mainLink.showBaloon(Strings.getStr("disc_installed_baloon"), null);
    }

    /**
     * Replies through oOut with a serialized Vector of groups.
     */
    public void getVisibleAdminGroupsForUser() {
        int userId;
        Vector allGroups;
        userId = Integer.valueOf(jsonObj.get("userId").toString());

        try {
            allGroups = MultiServerForm.dm.getVisibleAdminGroupsForUser(userId);
            oOut.writeObject(allGroups);
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }
    }

    /**
     * Boolean.valueOf treats any text other than "true", ignoring case, as false. No reply is
     * sent.
     */
    private void setUserAdminGroupVisibility() {
        int userId = 0;
        int groupId = 0;
        boolean checked;

        userId = Integer.valueOf(jsonObj.get("userId").toString());
        groupId = Integer.valueOf(jsonObj.get("groupId").toString());
        checked = Boolean.valueOf(jsonObj.get("checked").toString());

        try {
            MultiServerForm.dm.setUserAdminGroupVisibility(userId, groupId, checked);
        } catch (SQLException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Writes the server type with writeUTF. An empty value, or a database error, sends "V1"
     * instead.
     */
    private void getServerType() {
        String answer = null;
        try {
            answer = MultiServerForm.dm.getOneCellValue("server_type", "system").toString();
            if (answer.isEmpty()) {
                answer = "V1";
            }

            dout.writeUTF(answer);
        } catch (SQLException ex) {

            try {
                dout.writeUTF("V1");
            } catch (IOException ex2) {
                logger.debug(ex);
            }
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }
    }

    /**
     * checkedIds is handed to the database as a JSON object, and no reply is sent.
     */
    public void setUsersToAdminMassGroupVisibility() {
        JSONObject temp = (JSONObject) jsonObj.get("checkedIds");
        logger.debug("JSON: " + temp);

        MultiServerForm.dm.setUsersToAdminMassGroupVisibility(temp);
    }

    public void isGroupsVisibleForUser() {
        int userId;
        int groupId;
        userId = Integer.valueOf(jsonObj.get("userId").toString());
        groupId = Integer.valueOf(jsonObj.get("groupId").toString());

        try {
            boolean result = MultiServerForm.dm.isGroupsVisibleForUser(groupId, userId);
            dout.writeBoolean(result);
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Toggles publication for the given ids. It replies "true" and rebroadcasts the common branch
     * on success, or replies "false" on a database error.
     */
    public void togglePublish() {
        JSONObject ids;
        // The request map is copied into a new JSONObject before it is handed to the database.
        ids = new JSONObject((Map) jsonObj.get("ids"));
        JSONObject answerObj = new JSONObject();
        try {
            MultiServerForm.dm.togglePublish(ids);
            answerObj.put("togglePublish_ans", "true");
            logger.debug("answer: " + answerObj);
            dout.write(getMessageBytes(answerObj));
            sendPublishedBranchChanged();
        } catch (SQLException ex) {
            try {
                answerObj.put("togglePublish_ans", "false");
                dout.write(getMessageBytes(answerObj));
                logger.debug("answer: " + answerObj);
            } catch (IOException ex1) {
                logger.debug(ex);
            } catch (Exception ex1) {
                logger.debug(ex);
            }
            logger.debug(ex);
        } catch (Exception ex) {
            logger.debug(ex);
        }
    }

    /**
     * Replies through oOut with a serialized list of user maps.
     */
    private void getAllUsersFullInfo() {
        try {
            ArrayList<HashMap<Object, Object>> temp = MultiServerForm.dm.getAllUsersFullInfo();
            logger.debug("will write: " + temp);
            oOut.writeObject(temp);
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }
    }

    /**
     * Replies through oOut with a serialized list of resource ids.
     */
    private void getAllSwfsIds() {

        try {
            ArrayList<Integer> temp = MultiServerForm.dm.getAllSwfsIds();
            logger.debug("All res Ids: " + temp);
            oOut.writeObject(temp);
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }
    }

    public String getUserLogin() {
        return userLogin;
    }

    public int getCurrentUserId() {
        return currentUserId;
    }

    /**
     * Rebuilds only the common-materials branch and sends it to every connected client. When there
     * are no common materials, "empty" is sent in its place.
     */
    private void sendPublishedBranchChanged() {
        try {
            TreeXml treeXml = new TreeXml();
            ArrayList<LinkedHashMap<String, String>> commonRes = MultiServerForm.dm.getAllCommonResInfo();
            String commonBranch = "";
            Node pubNode = null;
            if (!commonRes.isEmpty()) {
                pubNode = treeXml.createPublishedMaterialsXml(commonRes, "Общие материалы");
            }
            commonBranch = treeXml.nodesToString(pubNode);
            JSONObject answer = new JSONObject();
            // An empty string from nodesToString is replaced by "empty".
            answer.put("branch", !commonBranch.isEmpty() ? commonBranch : "empty");
            MultiServerForm.mainLink.getServer().sendMessageToAllClients(answer.toJSONString());
        } catch (SQLException ex) {
            logger.debug(ex);
        }
    }

    /**
     * Reports whether a login has been approved on this connection.
     */
    public boolean isReadyToRecieve() {
        return readyToRecieve;
    }

    public void setReadyToRecieve(boolean readyToRecieve) {
        this.readyToRecieve = readyToRecieve;
    }

    public ActiveAssignment getActiveAssignment() {
        return activeAssignment;
    }

    /**
     * Teacher connections use this to clear a student's running assignment after finishing or
     * cancelling it.
     */
    public void setActiveAssignment(ActiveAssignment activeAssignment) {
        this.activeAssignment = activeAssignment;
    }

    /**
     * The time-limit task runs on the Timer thread. If the copy is still unfinished in the
     * database, it finishes the copy with the stored ids, since jsonObj is not set at that time.
     * It then tells this connection's user that the time ran out.
     */
    private class AssignmentTimerTask extends TimerTask {

        int assToUserId;
        int assId;
        int studentId;
        int teacherId;
        int groupId;

        public AssignmentTimerTask(int assToUserId, int assId, int studentId, int teacherId, int groupId) {
            this.assToUserId = assToUserId;
            this.assId = assId;
            this.studentId = studentId;
            this.teacherId = teacherId;
            this.groupId = groupId;
        }

        @Override
        public void run() {
            try {
                // A copy already finished by the student or a teacher makes the task do nothing.
                if (MultiServerForm.dm.isAssignmentFinished(assToUserId)) {
                    logger.debug("Таймер сработал в пустом блоке");
                } else {

                    finishAssignment(this.assId, this.studentId, this.teacherId, this.groupId);
                    logger.debug("Сработал таймер." + " Завершение задания: " + MultiServerForm.dm.isAssignmentFinished(assToUserId));
                    JSONObject updateInfo = new JSONObject();
                    JSONObject answer = new JSONObject();
                    updateInfo.put("assId", this.assId);
                    updateInfo.put("groupId", this.groupId);
                    updateInfo.put("message", "assignmentRemoved");
                    updateInfo.put("text", "Время истекло.");
                    answer.put("studentAssUpdate", updateInfo);
                    // sendStringToUser is synchronized, so this notice cannot interleave with a
                    // reply the request thread is writing.
                    sendStringToUser(answer.toJSONString());
                    logger.debug("Послано пользователю: " + userLogin + "  message: " + answer);
                }
            } catch (SQLException ex) {
                logger.debug(ex);
            }

        }
    }

    /**
     * Starts a broadcast of one resource to the listed users. Duplicate ids are removed first.
     * Each user who exists and is ready to receive has any running assignment reset before the
     * startTranslation message is sent.
     */
    public void startTranslation() {
        String[] ids = jsonObj.get("ids").toString().split(",");
        if (ids != null && ids.length != 0) {
            String resId = jsonObj.get("id").toString();
            String resName = jsonObj.get("title").toString();
            ArrayList<String> usersList = new ArrayList<String>();
            int size = ids.length;
            // Duplicates are removed by a linear contains check, keeping the order of first
            // appearance. For example, "3,5,3" yields [3, 5].
            for (int i = 0; i < size; i++) {
                if (!usersList.contains(ids[i])) {
                    usersList.add(ids[i]);
                }
            }
            JSONObject resourceToTranslate = new JSONObject();
            resourceToTranslate.put("startTranslation", resId);
            resourceToTranslate.put("title", resName);
            for (int i = 0; i < usersList.size(); i++) {
                String userId = usersList.get(i);
                try {
                    if (!MultiServerForm.dm.userExists(userId)) {
                        continue;
                    }
                } catch (SQLException ex) {
                    logger.debug(ex.getMessage(), ex);
                }
                //если он готов слушать - отсылаем
                if (this.client.getServer().isReadyToRecieve(userId)) {
                    if (this.client.getServer().getClient(userId) != null) {
                        if (this.client.getServer().getClient(userId).getProtocol().getActiveAssignment() != null) {
                            // Resetting the assignment also sends teachers the "pending" status
                            // for that assignment.
                            this.client.getServer().getClient(userId).getProtocol().resetStudentAssignments(userId);
                        }
                        this.client.getServer().sendStringToUserById(userId, resourceToTranslate.toJSONString());
                    }

                }
            }
        }
    }

    /**
     * Sends a stop message carrying the sender's session id to every listed id.
     */
    private void stopTranslation() {
        String[] ids = jsonObj.get("ids").toString().split(",");
        if (ids != null && ids.length != 0) {
            JSONObject stopMessage = new JSONObject();
            stopMessage.put("stopTranslation", currentUserId);
            this.client.getServer().sendMessageByIds(ids, stopMessage.toJSONString());
        }
    }

    /**
     * The state text from the request is stored as it is. A state of "archived" is the one the
     * tree builders place in the archive branch.
     */
    private void archiveAssignment() {
        int assId;
        String status;

        assId = Integer.valueOf(jsonObj.get("id").toString());
        status = jsonObj.get("state").toString();
        try {
            MultiServerForm.dm.setAssignmentState(status, assId);
            logger.debug("Статус архивации задания " + assId + " изменен на " + status);
        } catch (SQLException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Exports the matching journal entries and sends the file first, then deletes the same
     * entries. Deletion goes ahead even when the export produced no file.
     */
    private void clearJournal() throws ProtocolProcessException {
        String deletingType = jsonObj.get("target").toString();
        String dateFrom = jsonObj.get("from").toString();
        String dateTo = jsonObj.get("to").toString();
        String studentId = (jsonObj.get("studentId") != null ? jsonObj.get("studentId").toString() : null);
        String groupId = (jsonObj.get("groupId") != null ? jsonObj.get("groupId").toString() : null);
        //Save data reserve into xls
        try {
            saveJournal();
            MultiServerForm.dm.clearJournal(currentUserId, deletingType, dateFrom, dateTo, studentId, groupId);
            logger.debug("Удаление записей журнала");
        } catch (SQLException ex) {
            logger.debug(ex);
        }

    }

    /**
     * Exports journal entries that match the target, date range and the optional student, group
     * and sort fields. The xls file is sent as a type-5 message and then deleted. Optional fields
     * that are absent are passed as null.
     */
    private void saveJournal() throws ProtocolProcessException {

        String deletingType = jsonObj.get("target").toString();
        String dateFrom = jsonObj.get("from").toString();
        String dateTo = jsonObj.get("to").toString();
        String studentId = (jsonObj.get("studentId") != null ? jsonObj.get("studentId").toString() : null);
        String groupId = (jsonObj.get("groupId") != null ? jsonObj.get("groupId").toString() : null);
        String sortField = (jsonObj.get("sort") != null ? jsonObj.get("sort").toString() : null);
        String sortDirection = (jsonObj.get("direction") != null ? jsonObj.get("direction").toString() : null);
        try {
            ArrayList<HashMap<String, String>> answer = MultiServerForm.dm.getDeletedJournalInfo(currentUserId, deletingType, dateFrom, dateTo, studentId, groupId, sortField, sortDirection);
            File f = new ExportXls().saveAsXls(answer, currentUserId);
            if (f != null) {
                sendDeletedJournalFile(f);
                f.delete();
            }
        } catch (SQLException ex) {
            logger.debug(ex);
        } catch (IOException ex) {
            logger.debug(ex);
        }

    }

    private void thumbBroken() {
        String res_id = jsonObj.get("res_id").toString();
        String type = jsonObj.get("type").toString();
        logger.debug(String.format("thumb broken: %s   type: %s", res_id, type));
        // Only custom thumbnails are repaired; any other type only gets the log line.
        if (type != null && type.equals("requestForCustomThumb")) {
            File dir = new File(DbManager.path + "custom" + System.getProperty("file.separator") + res_id);
            if (!dir.exists() || !isInsideFolder(new File(DbManager.path + "custom"), dir)) {
                logger.debug("dir not found: " + dir.getPath());
            } else {
                byte[] thumb = null;
                FileOutputStream fos = null;
                try {
                    // The placeholder bytes overwrite thumb.jpg in the resource's folder.
                    thumb = (byte[]) MultiServerForm.dm.getIconByIconPath("nothingthumb");
                    File thumbFile = new File(dir, "thumb.jpg");

                    fos = new FileOutputStream(thumbFile);
                    fos.write(thumb);

                    fos.close();
                    fos = null;
                } catch (SQLException ex) {
                    logger.debug("failed to repair custom thumb", ex);
                } catch (java.io.FileNotFoundException ex) {
                    logger.debug("failed to repair custom thumb", ex);
                } catch (java.io.IOException ex) {
                    logger.debug("failed to repair custom thumb", ex);
                } finally {
                    thumb = null;
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ex) {
                            logger.debug("failed in closing stream due repairing custom thumb", ex);
                        }
                    }
                }
                logger.debug("custom thumb repaired " + res_id);
            }
        }

    }

    /**
     * Tells whether target resolves to a path strictly inside base, comparing canonical paths so
     * that ".." and symbolic links are resolved. Adding the separator to the base stops prefix
     * matches on sibling names. For example, base /d/custom/12 does not contain /d/custom/123/a,
     * and base itself does not count as inside. If a path cannot be resolved, the answer is false.
     */
    private boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException ex) {
            logger.debug(ex);
            return false;
        }
    }

    /**
     * Reports whether a dd/MM/yyyy deadline is strictly before today. An empty deadline never
     * expires, and a deadline that cannot be parsed counts as expired. SimpleDateFormat is lenient
     * by default, so a day past the end of a month rolls over into the next month.
     */
    private boolean isDateExpired(String delayTime) {
        if (delayTime.isEmpty()) {
            return false;
        }
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date startDate = new Date();
        String dateToday = dateFormat.format(startDate);
        Date date1 = null;
        boolean assTimeOver = false;
        if (!delayTime.isEmpty()) {
            try {
                date1 = dateFormat.parse(delayTime);

                Date dateCurrent = dateFormat.parse(dateToday);

                // Both dates are midnight of their day, so the deadline day itself returns false.
                assTimeOver = dateCurrent.after(date1);

            } catch (java.text.ParseException ex) {

                logger.debug(ex);
                return true;
            }
        }
        return assTimeOver;
    }

    public void sendFileWithJson() {
        try {

            JSONObject temp = new JSONObject();
            temp.put("request", "willsendfile");
            String firstFrame = temp.toJSONString();
            byte[] bufferToSend = firstFrame.getBytes("UTF-8");

            int firstLen = bufferToSend.length;

            File file = new File("d:\\meme.txt");
            FileInputStream tempIS;
            tempIS = new FileInputStream(file);
            byte[] fileBytes = new byte[(int) file.length()];
            tempIS.read(fileBytes);
            tempIS.close();
            int secondLen = fileBytes.length;

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            os.write(ByteBuffer.allocate(4).putInt(firstLen).array());
            os.write(ByteBuffer.allocate(4).putInt(1).array());
            os.write(bufferToSend);
            bufferToSend = null;
            os.write(ByteBuffer.allocate(4).putInt(secondLen).array());
            os.write(ByteBuffer.allocate(4).putInt(1).array());
            os.write(fileBytes);
            fileBytes = null;
            logger.debug("STR: " + firstLen);
            logger.debug("BYTE: " + secondLen);
            logger.debug("BAOT: " + os.size());

            os.writeTo(bout);

        } catch (UnsupportedEncodingException ex) {
            logger.error(ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    public static void main(String[] args) {

    }
}
