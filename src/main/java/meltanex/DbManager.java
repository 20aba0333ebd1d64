/*
 * Wraps one SQLite database for a server that manages users and their groups, teacher assignments
 * built from lesson resources, per-student assignment links with journal results, custom lessons,
 * keyword search, product records and resource files written under a bin folder. openConnection
 * must run first, because it sets the conn field that every query method here reads. Most methods
 * prepare one statement, bind parameters, map the rows into lists, maps or Vectors of strings and
 * close the statement. The batch writers turn auto-commit off, execute the batch, commit and turn
 * auto-commit back on, and several of them are synchronized on this instance. Resource ids travel
 * as strings in which an underscore marks a custom resource, as in "_4" for custom_resources id 4,
 * while plain numbers are resources ids.
 */
package meltanex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Holds one connection per instance, while the located directory is kept in a static field shared
 * by all instances, so the last openConnection call decides its value.
 */
public class DbManager {

    /**
     * The single JDBC connection. It is null until openConnection succeeds, so any query method
     * called earlier fails with a NullPointerException on conn.prepareStatement.
     */
    private Connection conn;
    /**
     * Directory that holds the database file, always ending with the platform separator once
     * openConnection has set it. It is static and public, so a later openConnection on any
     * instance overwrites it.
     */
    public static String path;
    /**
     * Log4j logger under a fixed name. The resource-file methods near the end log through
     * java.util.logging instead.
     */
    private static final Logger logger = Logger.getLogger("user_protocol_dm");

    public void openConnection(String dbName) {
        logger.info("init db");
        try {
            // Loads the SQLite JDBC driver so DriverManager can resolve the jdbc:sqlite: URL. If
            // the class is absent, the ClassNotFoundException is only logged and conn stays null.
            Class.forName("org.sqlite.JDBC");
            path = System.getProperty("user.dir") + System.getProperty("file.separator");

            File f = new File(path + dbName);
            // The fallback is also taken when the file exists but is empty. For example, a working
            // directory without the file and a class path of /opt/app/server.jar give a path of
            // /opt/app/ after the cut at the last separator character.
            if (!f.exists() || f.length() == 0) {
                path = System.getProperty("java.class.path");
                path = path.substring(0, path.lastIndexOf(File.separatorChar)) + File.separatorChar;
                f = null;
                logger.info("first time path not found");
            }
            logger.info("path: " + path);
            File db_file = new File(path + dbName);
            // This second check tests only existence, so an empty file at the fallback location is
            // still opened. When no file is found, the dialog is shown, the path is logged and the
            // JVM exits with status -1.
            if (!db_file.exists()) {
                JOptionPane.showMessageDialog(MultiServerForm.mainLink, Strings.getStr("db_not_found_dialog"));
                logger.info("database file not found on this system. Program will exit");
                logger.info("path: " + path + dbName);
                System.exit(-1);
            }

            logger.info("db file: jdbc:sqlite:" + path + dbName);
            conn = DriverManager.getConnection("jdbc:sqlite:" + path + dbName);
            setPragma("PRAGMA journal_mode=" + Props.getString("wal", "wal"));
            checkPragma("PRAGMA journal_mode");
            updatePragma("PRAGMA cache_size = " + Props.getString("cache_size", "10000"));
            checkPragma("PRAGMA cache_size");
            updatePragma("PRAGMA temp_store = " + Props.getString("temp_store", "memory"));
            checkPragma("PRAGMA temp_store");
        } catch (ClassNotFoundException ex) {
            // A missing driver is only logged; conn stays null and the process keeps running.
            logger.error(ex.getMessage(), ex);
        } catch (SQLException ex1) {
            JOptionPane.showMessageDialog(MultiServerForm.mainLink, Strings.getStr("db_connection_error_dialog"), Strings.getStr("db_connection_error_dialog_header"), JOptionPane.ERROR_MESSAGE);
            logger.error("Ошибка подключения к базе", ex1);
            System.exit(0);
        }
    }

    public void connClose() throws SQLException {
        conn.close();
    }

    public Connection getConn() {
        return conn;
    }

    /**
     * Runs any SQL text as given, with no parameters. The Statement is closed only when execute
     * returns normally.
     */
    public void executeSQL(String sql) throws SQLException {
        Statement statement = conn.createStatement();
        statement.execute(sql);
        statement.close();
    }

    private void setPragma(String pragma) {
        try {
            PreparedStatement ps = conn.prepareStatement(pragma);
            ps.executeQuery();
            ps.close();
        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    private void updatePragma(String pragma) {
        try {
            PreparedStatement ps = conn.prepareStatement(pragma);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    private void checkPragma(String pragma) {
        try {
            PreparedStatement ps = conn.prepareStatement(pragma);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                logger.info(pragma + ":  " + rs.getString(1));
            ps.close();
        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Both login and password are trimmed before binding, so " bob " matches a stored "bob".
     * Returns the id of the first matching users row, or -1 when none matches.
     */
    public int checkLogin(String login, String pass) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id FROM users WHERE login=? AND pass=?");
        ps.setString(1, login.trim());
        ps.setString(2, pass.trim());
        ResultSet rs = ps.executeQuery();
        int res = -1;
        if (rs.next()) {
            res = rs.getInt(1);
        }
        rs.close();
        ps.close();
        return res;
    }

    /**
     * Same match as checkLogin, but rows whose type is 'student' are excluded, so only non-student
     * accounts can pass. The resulting id, or -1, is logged.
     */
    public int checkServerLogin(String login, String pass) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id FROM users WHERE login=? AND pass=? AND type!='student'");
        ps.setString(1, login.trim());
        ps.setString(2, pass.trim());
        ResultSet rs = ps.executeQuery();
        int res = -1;
        if (rs.next()) {
            res = rs.getInt(1);
        }
        rs.close();
        ps.close();
        logger.info("chkServerlogin: " + res);
        return res;
    }

    /**
     * Reads column id from the result of selecting users of type 'admin'; other methods use it as
     * the owner value for admin groups.
     */
    public int getAdminId() throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id FROM users WHERE type='admin'");
        int id = ps.executeQuery().getInt("id");
        ps.close();
        return id;
    }

    /**
     * getData is spliced into the SELECT list, so it must be a column name of users. Returns the
     * first column of the matching row as a string, or null when the id is absent.
     */
    public String getUserData(String getData, int user_id) throws SQLException {
        String sql = "SELECT " + getData + " FROM users WHERE id=?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setInt(1, user_id);
        ResultSet rs = ps.executeQuery();
        String res = null;
        if (rs.next()) {
            res = rs.getString(1);
        }
        ps.close();
        return res;
    }

    /**
     * Builds "name_surname_patronymic" from the users row; for example, Ivan, Petrov and
     * Sergeevich give "Ivan_Petrov_Sergeevich". An unknown id gives an empty string, and a null
     * column appends the text "null".
     */
    public String getUserDataString(String user_id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT name,surname,patronymic FROM users WHERE id=?");
        ps.setString(1, user_id);
        ResultSet rs = ps.executeQuery();
        StringBuffer userName = new StringBuffer();
        while (rs.next()) {
            userName.append(rs.getString("name")).append("_");
            userName.append(rs.getString("surname")).append("_");
            userName.append(rs.getString("patronymic"));
        }
        ps.close();
        return userName.toString();
    }

    /**
     * Inserts the user without trimming and returns MAX(id) read right after the insert. That
     * value is the new row's id as long as no other insert into users runs in between.
     */
    public int addNewUser(String login, String pass, String name, String surname, String patronym, String type) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("INSERT INTO users (login,pass,name,surname,patronymic,type) VALUES (?,?,?,?,?,?)");
        ps.setString(1, login);
        ps.setString(2, pass);
        ps.setString(3, name);
        ps.setString(4, surname);
        ps.setString(5, patronym);
        ps.setString(6, type);
        ps.executeUpdate();
        PreparedStatement ps2 = conn.prepareStatement("SELECT MAX(id) FROM users");
        ResultSet rs = ps2.executeQuery();
        int id = -1;
        if (rs.next()) {
            id = rs.getInt(1);
        }
        ps.close();
        ps2.close();
        return id;
    }

    public void addUserToGroup(int id_users, int id_groups) throws SQLException {
        // Adds one membership row. Nothing here checks for an existing identical row.
        PreparedStatement ps = conn.prepareStatement("INSERT INTO users_to_groups (id_users,id_groups) VALUES (?,?)");
        ps.setInt(1, id_users);
        ps.setInt(2, id_groups);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Returns the users row as an array in the order id, login, pass, name, surname, patronymic,
     * type. The cursor is advanced once without checking the result.
     */
    public Object[] getOneUser(int id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT * FROM users WHERE id=?");
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        Object[] user = new Object[7];
        rs.next();
        user[0] = rs.getObject("id");
        user[1] = rs.getObject("login");
        user[2] = rs.getObject("pass");
        user[3] = rs.getObject("name");
        user[4] = rs.getObject("surname");
        user[5] = rs.getObject("patronymic");
        user[6] = rs.getObject("type");
        ps.close();
        return user;
    }

    /**
     * Removes a user and everything tied to them. The client is told and disconnected before any
     * row goes. Link ids are collected before their rows are deleted, because the journal rows and
     * the resources_to_assignments rows can only be found through them. The method ends by
     * refreshing the user counters on the form.
     */
    public void deleteUser(int id) throws SQLException {
        //стучимся на клиента, чтобы он отсоединился, если он не был уже отсоединен
        MultiServerForm.mainLink.getServer().sendStringToUserById(id, "Вас удалили");
        MultiServerForm.mainLink.getServer().disconnectClientById(id);
        //удаляем из users        
        PreparedStatement ps = conn.prepareStatement("DELETE FROM users WHERE id=?");
        ps.setInt(1, id);
        ps.executeUpdate();
        ps.close();
        //удаляем из users_to_groups
        ps = conn.prepareStatement("DELETE FROM users_to_groups WHERE id_users=?");
        ps.setInt(1, id);
        ps.executeUpdate();
        ps.close();
        //удаляем его задания assignments_to_users где id_users=id, при этом сохраняем в массив их id
        ps = conn.prepareStatement("SELECT id FROM assignments_to_users WHERE id_users=?");
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        ArrayList<Integer> idassToUsers = new ArrayList<>();
        while (rs.next()) {
            idassToUsers.add(rs.getInt("id"));
        }
        ps.close();
        ps = conn.prepareStatement("DELETE FROM assignments_to_users WHERE id_users=?");
        ps.setInt(1, id);
        ps.executeUpdate();
        ps.close();

        //удаляем записи журнала для этих заданий
        for (int i = 0; i < idassToUsers.size(); i++) {
            // Deletes one journal batch per collected link id. An empty list skips the loop.
            ps = conn.prepareStatement("DELETE FROM journal WHERE id_assignments_to_users=?");
            ps.setInt(1, idassToUsers.get(i));
            ps.executeUpdate();
            ps.close();
        }

        //удаление заданий, автор которых удаляемый пользователь, и их уроков
        ps = conn.prepareStatement("SELECT resources_to_assignments.id FROM resources_to_assignments JOIN assignments ON resources_to_assignments.id_assignments=assignments.id WHERE assignments.id_users=?");
        ps.setInt(1, id);
        rs = ps.executeQuery();
        ArrayList<Integer> idResToAss = new ArrayList<>();
        while (rs.next()) {
            idResToAss.add(rs.getInt("id"));
        }
        ps.close();
        ps = conn.prepareStatement("DELETE FROM assignments WHERE id_users=?");
        ps.setInt(1, id);
        ps.executeUpdate();
        ps.close();

        //удаляем задания из resources_to_assignments
        for (int i = 0; i < idResToAss.size(); i++) {
            // Removes each link row found through the join, one statement per id.
            ps = conn.prepareStatement("DELETE FROM resources_to_assignments WHERE id=?");
            ps.setInt(1, idResToAss.get(i));
            ps.executeUpdate();
            ps.close();
            File file = new File("custom" + File.separator + id);
            if (file.exists()) {
                file.delete();
            }
        }

        //удаляем кастомные и публикованные ресурсы
        ps = conn.prepareStatement("SELECT id FROM custom_resources WHERE id_users=?");
        ps.setInt(1, id);
        ResultSet customRs = ps.executeQuery();
        ArrayList<String> idsRes = new ArrayList<>();
        while (customRs.next()) {
            idsRes.add(customRs.getString("id"));
        }
        ps.close();
        ps = conn.prepareStatement("DELETE FROM custom_resources WHERE id_users=?");
        ps.setInt(1, id);
        ps.executeUpdate();
        ps.close();
        //удаляем папки custom-ресурсов и их файлы
        if (!idsRes.isEmpty()) {
            for (int i = 0; i < idsRes.size(); i++) {
                File file = new File("custom" + File.separator + idsRes.get(i));
                if (file.exists()) {
                    File[] ff = file.listFiles();
                    for (int j = 0; j < ff.length; j++) {
                        ff[j].delete();
                    }
                    file.delete();
                }
            }
        }

        //удаляем варианты
        ps = conn.prepareStatement("DELETE FROM variants WHERE id_users_teacher=? OR id_users_student=?");
        ps.setInt(1, id);
        ps.setInt(2, id);
        ps.executeUpdate();
        ps.close();

        //удаляем привязку к группам пользователей админа
        ps = conn.prepareStatement("DELETE FROM admin_groups_to_users WHERE id_users=?");
        ps.setInt(1, id);
        ps.executeUpdate();
        ps.close();
        //пересчитываем счетчики число текущих юзеров
        MultiServerForm.mainLink.recountCurrentUsersOnPanel();
        logger.info("юзер удален по запросу от админки " + id);
    }

    public void updateUser(int id, String login, String pass, String name, String surname, String patronymic, String type) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("UPDATE users SET login=?, pass=?, name=?, surname=?, patronymic=?, type=? WHERE id=?");
        ps.setString(1, login);
        ps.setString(2, pass);
        ps.setString(3, name);
        ps.setString(4, surname);
        ps.setString(5, patronymic);
        ps.setString(6, type);
        ps.setInt(7, id);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Removes every group link of the user, while removeUserFromGroup removes a single one. The id
     * is spliced into the SQL text.
     */
    public void deleteUserFromGroups(int id) throws SQLException {
        String sql = "DELETE FROM users_to_groups WHERE id_users=" + id;
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Builds the relative path bin/<hash>/<id>/<filename> using the platform separator. For
     * example, id 12, hash ab and filename x.swf give bin/ab/12/x.swf. The insertResource overload
     * with a hash writes files into the same layout below its own base folder. Returns an empty
     * string when the id is unknown.
     */
    public String getPath(int id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT filename,hash FROM resources WHERE id=?");
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        String res = "";
        if (rs.next()) {
            res = "bin" + File.separator + rs.getString("hash") + File.separator + id + File.separator + rs.getString("filename");
        }
        return res;
    }

    public Object getIconByIconPath(String path) throws SQLException {
        // The parameter named path shadows the static path field inside this method.
        PreparedStatement ps = conn.prepareStatement("SELECT icon_data FROM icons WHERE icon_path=?");
        ps.setString(1, path);
        ResultSet rs = ps.executeQuery();
        Object icon = rs.getObject(1);
        ps.close();
        return icon;
    }

    /**
     * Lists the resources_info rows that are neither 'deleted' nor 'deactivated', sorted by grade,
     * subject, chapter, theme_arrange and lesson_arrange. Each map gets the constant type
     * "normal_resource" alongside the column values.
     */
    public ArrayList<HashMap<String, String>> getAllResInfo() throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT * FROM resources_info WHERE active<>'deleted' AND active<>'deactivated' ORDER BY grade,subject,chapter,theme_arrange,lesson_arrange");
        ResultSet rs = ps.executeQuery();
        ArrayList<HashMap<String, String>> allSwfs = new ArrayList<>();
        while (rs.next()) {
            HashMap<String, String> eachSwf = new HashMap<>();
            eachSwf.put("id", rs.getString("id"));
            eachSwf.put("answers_count", rs.getString("answers_count"));
            eachSwf.put("chapter", rs.getString("chapter"));
            eachSwf.put("theme", rs.getString("theme"));
            eachSwf.put("id_resources", rs.getString("id_resources"));
            eachSwf.put("grade", rs.getString("grade"));
            eachSwf.put("subject", rs.getString("subject"));
            eachSwf.put("lesson", rs.getString("lesson"));
            eachSwf.put("filename", rs.getString("filename"));
            eachSwf.put("type", "normal_resource");
            allSwfs.add(eachSwf);
        }
        ps.close();
        return allSwfs;
    }

    /**
     * Returns the user's custom lessons that are not marked 'deleted', in id order. Rows whose
     * folder custom/<id> is missing are skipped. res_info is always "0", the same placeholder
     * getAssignmentResourcesInfoIds uses for an empty id_resources_info. LinkedHashMap keeps the
     * keys in the order they are put.
     */
    public ArrayList<LinkedHashMap<String, String>> getAllCustomResInfo(int user_id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT * FROM custom_resources WHERE id_users=? AND published<>'deleted' ORDER BY id");
        ps.setInt(1, user_id);
        ResultSet rs = ps.executeQuery();
        ArrayList<LinkedHashMap<String, String>> customSwfs = new ArrayList<>();
        while (rs.next()) {
            if (!new File("custom" + File.separator + rs.getInt("id")).exists()) {
                continue;
            }
            LinkedHashMap<String, String> cMap = new LinkedHashMap<>();
            cMap.put("id", Integer.toString(rs.getInt("id")));
            cMap.put("res_info", "0");
            cMap.put("grade", rs.getString("custom_resource_grade"));
            cMap.put("subject", rs.getString("custom_resource_subject"));
            cMap.put("theme", rs.getString("custom_resource_theme"));
            cMap.put("lesson", rs.getString("custom_resource_lesson"));
            cMap.put("published", rs.getString("published"));
            cMap.put("answers_count", rs.getString("answers_count"));
            customSwfs.add(cMap);
        }
        ps.close();
        return customSwfs;
    }
    /**
     * Returns the published custom lessons of every author. Unlike getAllCustomResInfo, there is
     * no folder check and no ORDER BY.
     */
    public ArrayList<LinkedHashMap<String, String>> getAllCommonResInfo() throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT * FROM custom_resources WHERE published='true'");
        ResultSet rs = ps.executeQuery();
        ArrayList<LinkedHashMap<String, String>> commonSwfs = new ArrayList<>();
        while (rs.next()) {
            LinkedHashMap<String, String> cMap = new LinkedHashMap<>();
            cMap.put("id", rs.getString("id"));
            cMap.put("res_info", "0"); 
            cMap.put("lesson", rs.getString("custom_resource_lesson"));
            cMap.put("subject", rs.getString("custom_resource_subject"));
            cMap.put("grade", rs.getString("custom_resource_grade"));
            cMap.put("theme", rs.getString("custom_resource_theme"));
            cMap.put("answers_count", rs.getString("answers_count"));
            commonSwfs.add(cMap);
        }
        ps.close();
        return commonSwfs;
    }

    /**
     * Takes both 'active' and 'archived' assignments of the author, ordered by
     * assignments_arrange. Every value is read as a string.
     */
    public ArrayList<HashMap<String, String>> getUserAssignments(int user_id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT * FROM assignments WHERE id_users=? AND (state='active' OR state='archived') ORDER BY assignments_arrange");
        ps.setInt(1, user_id);
        ResultSet rs = ps.executeQuery();
        ArrayList<HashMap<String, String>> userAssignments = new ArrayList<>();
        while (rs.next()) {
            HashMap<String, String> eachAssignment = new HashMap<>();
            eachAssignment.put("state", rs.getString("state"));
            eachAssignment.put("assignments_arrange", rs.getString("assignments_arrange"));
            eachAssignment.put("id_users", rs.getString("id_users"));
            eachAssignment.put("comments", rs.getString("comments"));
            eachAssignment.put("delay_time", rs.getString("delay_time"));
            eachAssignment.put("time", rs.getString("time"));
            eachAssignment.put("type", rs.getString("type"));
            eachAssignment.put("id", rs.getString("id"));
            eachAssignment.put("name", rs.getString("name"));
            userAssignments.add(eachAssignment);
        }
        ps.close();
        return userAssignments;

    }

    /**
     * Finds the student's unfinished links in one group for assignments written by one teacher,
     * ordered by the per-student arrange value. The LinkedHashMap is keyed by assignment id, so a
     * second link to the same assignment replaces the first entry's value but keeps its position.
     * The percent argument is copied unchanged into every entry.
     */
    public Map<Integer, LinkedHashMap<String, String>> getUserAssignmentsFromOneTeacher(int userId, int teacherId, int groupId,int percent) throws SQLException {
        String sql = "SELECT assignments.comments, assignments.delay_time, assignments.time, assignments.type, assignments.id,assignments.name, assignments_to_users.id AS assignments_to_users_id, assignments_to_users.assignment_status, assignments_to_users.assignments_arrange "
                + "FROM assignments_to_users "
                + "JOIN assignments ON assignments.id=assignments_to_users.id_assignments "
                + "WHERE assignments_to_users.id_users="+userId+" "
                + "AND assignments_to_users.assignment_status<>'finished' "
                + "AND assignments_to_users.id_groups="+groupId+" "
                + "AND assignments.id_users="+teacherId+" ";
                sql += "ORDER BY assignments_to_users.assignments_arrange";
        PreparedStatement ps = conn.prepareStatement(sql);
       
        ResultSet rs = ps.executeQuery();
            Map<Integer, LinkedHashMap<String, String>> mapOfAssignments = new LinkedHashMap<>();
            
        while (rs.next()) {
            LinkedHashMap<String, String> eachAssignment = new LinkedHashMap<>();
            eachAssignment.put("comments",rs.getString("comments"));
            eachAssignment.put("delay_time",rs.getString("delay_time"));
            eachAssignment.put("time",rs.getString("time"));
            eachAssignment.put("type",rs.getString("type"));
            eachAssignment.put("name",rs.getString("name"));
            eachAssignment.put("assignments_to_users_id", rs.getString("assignments_to_users_id"));
            eachAssignment.put("status",rs.getString("assignment_status"));
            eachAssignment.put("assignments_arrange",rs.getString("assignments_arrange"));
            eachAssignment.put("student_id", Integer.toString(userId));
            eachAssignment.put("group_id", Integer.toString(groupId));
            eachAssignment.put("percent", String.valueOf(percent));
            mapOfAssignments.put(rs.getInt("id"),eachAssignment);
        }
        ps.close();
        return mapOfAssignments;
    }

    public ArrayList<Map<String, String>> getStudentFinishedAssignments(int userId, int teacherId, String sort, String direction) throws SQLException {
        // The null group selects the other branch of the full method, where the meaning of userId
        // and teacherId is swapped.
        return getStudentFinishedAssignments(userId, teacherId, null, sort, direction);
    }

    /**
     * Lists finished links with their journals. With a group, the student is userId, the author is
     * teacherId and the group is also filtered; for example, userId 3, teacherId 9 and groupId 7
     * give rows of student 3 in group 7 for assignments authored by 9. With a null group, the
     * student filter uses teacherId and the author filter uses userId. sort must be non-null
     * because matches is called on it directly.
     */
    public ArrayList<Map<String, String>> getStudentFinishedAssignments(int userId, int teacherId, Integer groupId, String sort, String direction) throws SQLException {
        // an empty or unknown sort column orders by date; ORDER BY takes no parameters
        if(!sort.matches("end_time|end_name|end_type|id_assignments")) {
            sort="date(assignments_to_users.end_time)";
        }
        // The SELECT aliases end_time to a dd/mm/yyyy text, and SQLite resolves ORDER BY names to
        // output aliases first. Ordering by end_time would therefore sort day-first text, so the
        // stored date is used instead.
        if(sort.equals("end_time")){
            sort="date(assignments_to_users.end_time)";
        }
        // Any direction other than DESC, null included, becomes ASC, so only these two words reach
        // the SQL.
        direction = "DESC".equalsIgnoreCase(direction) ? "DESC" : "ASC";
        String sql="SELECT assignments_to_users.id, assignments_to_users.id_assignments, strftime('%d/%m/%Y',assignments_to_users.end_time) as end_time, assignments_to_users.end_name, assignments_to_users.end_type "
                + "FROM assignments_to_users "
                + "JOIN assignments ON assignments_to_users.id_assignments=assignments.id "
                    + "JOIN users ON assignments.id_users=users.id "
                    + "WHERE assignments_to_users.id_users="+(groupId!=null?userId:teacherId)+" AND "
                   + (groupId!=null?"assignments_to_users.id_groups="+groupId+" AND ":"")
                   + "assignments_to_users.assignment_status='finished' AND "
                    + "assignments.id_users="+(groupId!=null?teacherId:userId)+" ";
          
                sql+= "ORDER BY "+sort+" "+direction;
                logger.info("SQ: "+sql);
        PreparedStatement ps = conn.prepareStatement(sql);
        
        ResultSet rs = ps.executeQuery();

        ArrayList<Map<String, String>> array = new ArrayList<>();
        while (rs.next()) {
            Map<String, String> col = new HashMap<>();
            col.put("assToUserId", rs.getString("id"));
            col.put("assId", rs.getString("id_assignments"));
            col.put("assEndTime", rs.getString("end_time"));
            col.put("assName", rs.getString("end_name"));
            col.put("assType", rs.getString("end_type"));
            // Each finished link costs one more journal query. assData holds the Java toString of
            // that list, such as [{id=5, ...}], not JSON.
            col.put("assData", getJournalForFinishedAssignment(Integer.valueOf(rs.getString("id"))).toString());
            array.add(col);
        }
        ps.close();
        return array;
    }

    /**
     * Returns each journal row of one link with its answers_count. The count is looked up in
     * resources_info when id_resources is filled, otherwise in custom_resources. If both ids are
     * empty, Integer.valueOf throws a NumberFormatException.
     */
    public ArrayList<Map<String, Object>> getJournalForFinishedAssignment(int id) throws SQLException {
        String sql = "SELECT journal.id, journal.id_resources, journal.id_custom_resources, journal.array FROM journal "
                + "WHERE journal.id_assignments_to_users=" + id;
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        ArrayList<Map<String, Object>> array = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> col = new HashMap<>();
            col.put("id", rs.getString("id"));
            col.put("id_resources", rs.getString("id_resources"));
            col.put("id_custom_resources", rs.getString("id_custom_resources"));
            col.put("array", rs.getString("array"));
            int answers = 0;
            if (rs.getString("id_resources") != null && !rs.getString("id_resources").isEmpty()) {
                answers = getAnswersCount(Integer.valueOf(rs.getString("id_resources")), "resources_info");
            } else {
                answers = getAnswersCount(Integer.valueOf(rs.getString("id_custom_resources")), "custom_resources");
            }
            col.put("answers_count", answers);
            array.add(col);
        }
        ps.close();
        logger.info("MAP NOW: " + array);
        return array;
    }

    /**
     * The table name is spliced in, and the key column is chosen from it: resources_info is keyed
     * by id_resources, any other table by id. Returns 0 when no row matches.
     */
    public int getAnswersCount(int id, String table) throws SQLException {
        String sql = "SELECT answers_count FROM " + table + " WHERE " + ((table.equals("resources_info")) ? "id_resources" : "id") + " =?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        int count = (rs.next()) ? rs.getInt(1) : 0;
        ps.close();
        return count;
    }

    /**
     * Returns true when at least one student link to the assignment is 'finished', judged by a
     * positive link id.
     */
    public boolean checkAssignmentWasFinished(int id_assignments) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id FROM assignments_to_users WHERE id_assignments=? AND assignment_status='finished'");
        ps.setInt(1, id_assignments);
        ResultSet rs = ps.executeQuery();
        int id = -1;
        if (rs.next()) {
            id = rs.getInt("id");
        }
        if (id > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns the journal JSON texts of one link into a percentage. The integer parts of every
     * "procent" field are added and divided by the answer total from the two-argument
     * countAssignmetAnswers. For example, {"procent":80.5} and {"procent":60} sum to 140, and a
     * divider of 2 gives 70. Null or empty texts are skipped, and unparsable ones are logged and
     * skipped.
     */
    public int countAssignmentProgressPercent(ArrayList<String> journal_arrays, int id_assignments, int id_assignments_to_users) {        
        JSONParser parser = new JSONParser();
        int count = 0;        
        // The divider is computed before parsing, even when all journal texts turn out to be
        // empty.
        int divider = countAssignmetAnswers(id_assignments, id_assignments_to_users);
        logger.info("DIVIDER!!!!!!: "+divider);
        for (int i = 0; i < journal_arrays.size(); i++) {
            if (journal_arrays.get(i) != null && !journal_arrays.get(i).isEmpty()) {
                try {
                    JSONObject obj = (JSONObject) parser.parse(journal_arrays.get(i));                    
                    if (!obj.isEmpty()) {
                        int p = 0;
                        // Everything from the first dot on is cut, so 80.5 becomes "80". A missing
                        // field gives "" and adds nothing.
                        String pp = obj.get("procent") == null ? "" : obj.get("procent").toString().replaceAll("\\..*", "");
                        if(!pp.isEmpty()) {
                            p = Integer.parseInt(pp);
                            count += p;
                        }
                        logger.info("perc!!!!: "+p);
                    }
                } catch (ParseException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
        // A zero sum returns 0 without using the divider. Otherwise a divider of 0 is raised to 1,
        // and the division truncates, so 7 / 2 gives 3.
        if(count == 0) {
            return 0;
        } else {
            if (divider == 0) {
                divider = 1;
            }
            return count / divider;
        }
    }

    /**
     * Sums answers_count over the assignment's link rows. SUM over no rows is NULL, which getInt
     * reads as 0, and an SQLException makes the result 1.
     */
    public int countAssignmetAnswers(int id_assignments) {
        String sql="SELECT SUM(answers_count) FROM resources_to_assignments WHERE id_assignments=?";
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, id_assignments);
            int count = 1;
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                count = rs.getInt(1);
            }
            ps.close();
            logger.info("divider: "+count);
            return count;
        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex);
        }
        return 1;
    }
    /**
     * Sums resources_info.answers_count for resources that are both in the assignment and have a
     * journal row for this link. The assignment and link conditions sit in the ON clause of the
     * inner join, where they filter the same as a WHERE would. Custom resources have no
     * resources_info row and add nothing. For example, two resources with 3 and 2 answers, each
     * with one journal row, give 5. The result is 1 on SQLException.
     */
    public int countAssignmetAnswers(int id_assignments,int assToUserId) {
        String sql= "SELECT sum(resources_info.answers_count) FROM  resources_info "
                + "JOIN resources_to_assignments ON resources_info.id_resources=resources_to_assignments.id_resources "
                + "JOIN journal ON resources_info.id_resources = journal.id_resources "
                + "AND resources_to_assignments.id_assignments="+id_assignments+" "
                + "AND journal.id_assignments_to_users="+assToUserId;
        logger.info("sql in count: "+sql);
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            int count = 1;
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                count = rs.getInt(1);
            }
            ps.close();
            return count;
        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex);
        }
        return 1;
    }
    /**
     * Serializes the assignment's resources in resources_arrange order as
     * id__infoId__lessonName__answers, with :: after each entry. For example, one normal row gives
     * "12__5__Fractions__1::". A custom row, found by an empty id_resources, uses "_" plus its
     * custom id. The res buffer is cleared after each row so entries do not accumulate.
     */
    public StringBuilder getAssignmentResourcesInf(int id_assignments) throws SQLException {
        String sql="SELECT * FROM resources_to_assignments WHERE id_assignments=? ORDER BY resources_arrange";
        logger.debug(sql);
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setInt(1, id_assignments);
        ResultSet rs = ps.executeQuery();
        StringBuilder sb = new StringBuilder();
        StringBuilder res = new StringBuilder();
        while (rs.next()) {
            String rid=rs.getString("id_resources");
            if(rid.isEmpty()){
                rid="_"+rs.getString("id_custom_resources");
            }
            res.append(rid).append("__");
            res.append(rs.getObject("id_resources_info")).append("__");
            res.append(rs.getObject("lesson_name")).append("__");
            res.append(rs.getObject("answers_count"));                        
            sb.append(res).append("::");
            res.delete(0, res.length());
        }
        ps.close();
        return sb;
    }

    /**
     * Returns the assignment's resource ids in arrange order. A normal resource gives its id as
     * is; a custom one gives "_" plus its custom id.
     */
    public ArrayList<String> getAssignmentResourcesIds(int id_assignments) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id_resources,id_custom_resources FROM resources_to_assignments WHERE id_assignments=? ORDER BY resources_arrange");
        ps.setInt(1, id_assignments);
        ResultSet rs = ps.executeQuery();
        ArrayList<String> res = new ArrayList<>();
        while (rs.next()) {
             String id_resources=rs.getString("id_resources");
             String id_custom_resources=rs.getString("id_custom_resources");
             if(id_resources!=null&&!id_resources.isEmpty()) {
                 res.add(id_resources);
             } else {
                 res.add ("_"+id_custom_resources);
             }
        }
        ps.close();
        return res;
    }

    /**
     * Returns the resources_info ids in arrange order, with an empty value replaced by "0" so that
     * the list stays aligned with the resource ids.
     */
    public ArrayList<String> getAssignmentResourcesInfoIds(int id_assignments) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id_resources_info FROM resources_to_assignments WHERE id_assignments=? ORDER BY resources_arrange");
        ps.setInt(1, id_assignments);
        ResultSet rs = ps.executeQuery();
        ArrayList<String> res = new ArrayList<>();
        while (rs.next()) {
            String res_info_id = rs.getString("id_resources_info");
            if (res_info_id.isEmpty()) {
                res_info_id = "0";
            }
            res.add(res_info_id);
        }
        ps.close();
        return res;
    }
    /**
     * Returns true only when a resources_info row for the resource has active set to 'active'.
     */
    public boolean isResourceActivated(int resNumber) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT active FROM resources_info WHERE id_resources=? AND active='active'");
        ps.setInt(1, resNumber);
        ResultSet rs = ps.executeQuery();
        boolean state = rs.next();
        ps.close();
        return state;
    }

    /**
     * Journal rows come back in id order, that is the order they were inserted, with the same "_"
     * convention for custom resources.
     */
    public ArrayList<String> getAssignmentToUserResources(int id_assignments_to_users) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id_resources,id_custom_resources FROM journal WHERE id_assignments_to_users=? ORDER BY id");
        ps.setInt(1, id_assignments_to_users);
        ResultSet rs = ps.executeQuery();
        ArrayList<String> resources = new ArrayList<>();
        while (rs.next()) {
            //если id_resources пустой, это пользовательский ресурс - его id помечается префиксом _
            String id_resources = rs.getString("id_resources");
            String id_custom_rsources = rs.getString("id_custom_resources");
            if (id_resources != null && !id_resources.isEmpty()) {
                resources.add(id_resources);
            } else {
                resources.add("_"+id_custom_rsources);
            }
        }
        ps.close();        
        return resources;
    }

    /**
     * Input ids containing "_" add "0". Any other id adds every resources_info id found for it,
     * which can be none or several, so the output need not line up index by index with the input.
     */
    public ArrayList<String> getAssignmentToUserResourcesInfoIds(List<String> res_ids) throws SQLException {
        ArrayList<String> ids = new ArrayList<>();
        for (String id_res : res_ids) {
            if (!id_res.contains("_")) {
                PreparedStatement ps = conn.prepareStatement("SELECT id FROM resources_info WHERE id_resources=?");
                ps.setString(1, id_res);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    ids.add(rs.getString("id"));
                }
                ps.close();
            } else {
                ids.add("0");
            }
        }
        return ids;
    }

    /**
     * Walks both lists by index, so info_res_ids must be at least as long as res_ids. A blank info
     * id counts as 0. A null res_ids gives an empty list, and a missing row gives an empty name.
     */
    public ArrayList<String> getAssignmentLessonsNames(ArrayList<String> res_ids, ArrayList<String> info_res_ids) throws SQLException {
        logger.info("assIds in D: " + res_ids);
        logger.info("assInfoIds in D: " + info_res_ids);
        String str = "";
        ArrayList<String> names = new ArrayList<>();
        if (res_ids != null) {
            for (int i = 0; i < res_ids.size(); i++) {
                int id = -1;
                int info_id = Integer.valueOf(info_res_ids.get(i).trim().isEmpty() ? "0" : info_res_ids.get(i));

                // Normal ids look up the lesson name stored on the assignment link by resource and
                // info id. Ids with "_" drop the first underscore, so "_7" becomes 7, and read the
                // name of that custom lesson.
                if (!res_ids.get(i).contains("_")) {
                    id = Integer.valueOf(res_ids.get(i));
                    str = "SELECT lesson_name FROM resources_to_assignments WHERE id_resources=? AND id_resources_info=?";
                } else {
                    id = Integer.valueOf(res_ids.get(i).replaceFirst("_", ""));
                    str = "SELECT custom_resource_lesson FROM custom_resources WHERE id=?";
                }
                PreparedStatement ps = conn.prepareStatement(str);
                ps.setInt(1, id);
                if (info_id > 0) {
                    ps.setInt(2, info_id);
                }
                ResultSet rs = ps.executeQuery();
                names.add((rs.next()) ? rs.getString(1) : "");
            }
        }
        return names;
    }

    /**
     * The assignment starts as 'active'. Its id is taken from MAX(id), and it is moved to the end
     * of the teacher's order; for example, a teacher whose highest arrange value is 4 gets 5 for
     * the new one.
     */
    public int createAssignment(int teacherId, String name, String type, String time, String delayTime, String comments) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("INSERT INTO assignments (id_users,name,type,time,delay_time,comments,state) VALUES (?,?,?,?,?,?,?)");
        ps.setInt(1, teacherId);
        ps.setString(2, name);
        ps.setString(3, type);
        ps.setString(4, time);
        ps.setString(5, delayTime);
        ps.setString(6, comments);
        ps.setString(7, "active");
        ps.executeUpdate();
        ps.close();
        int id = getMaxId("assignments");
        int maxArrange = getAssignmentMaxArrangeNum(teacherId);
        setAssignmentArrangeNum(teacherId, id, maxArrange + 1);
        ps.close();
        return id;
    }

    /**
     * When no student has finished the assignment, its row and its resource links are removed.
     * Otherwise it is only marked 'deleted', so finished records keep their assignment row until
     * clearDeletedAssignments removes it once no link refers to it.
     */
    public void deleteAssignment(int id_assignments) throws SQLException {
        if (!checkAssignmentWasFinished(id_assignments)) {
            PreparedStatement ps = conn.prepareStatement("DELETE FROM assignments WHERE id=?");
            ps.setInt(1, id_assignments);
            ps.executeUpdate();
            ps.close();
            ps = conn.prepareStatement("DELETE FROM resources_to_assignments WHERE id_assignments=?");
            ps.setInt(1, id_assignments);
            ps.executeUpdate();
            ps.close();
        } else {
            PreparedStatement ps = conn.prepareStatement("UPDATE assignments SET state='deleted' WHERE id=?");
            ps.setInt(1, id_assignments);
            ps.executeUpdate();
            ps.close();
        }
    }

    /**
     * Copies the assignment row to newUserId with a fixed prefix before the name, then rebuilds
     * its resource links from four parallel lists. Ids and info ids are comma-separated; lesson
     * names and answer flags are separated by __. Synchronized, so two duplications cannot
     * interleave their MAX(id) reads.
     */
    public synchronized int duplicateAssignment(int old_id_assignments, int newUserId, String id_resources2, String id_resources_info2, String lesson_names2, String answers_true) throws SQLException {
        // The copied state and assignments_arrange are carried over here, but the arrange value is
        // replaced just below with the end of the new owner's order.
        PreparedStatement ps = conn.prepareStatement("INSERT INTO assignments (state, assignments_arrange, id_users, comments, delay_time, time, type, name)  SELECT state, assignments_arrange, ?, comments, delay_time, time, type, 'копия '||name FROM assignments WHERE id=?");
        ps.setInt(1, newUserId);
        ps.setInt(2, old_id_assignments);
        ps.executeUpdate();
        ps.close();
        int newId = getMaxId("assignments");
    
        int maxArrange = getAssignmentMaxArrangeNum(newUserId);
        setAssignmentArrangeNum(newUserId, newId, maxArrange + 1);
         String[] id2 = id_resources2.split(",");
        String[] info2 = id_resources_info2.split(",");
        String[] names2 = lesson_names2.split("__");
        String[] answers_true2 = answers_true.split("__");
        ps = conn.prepareStatement("INSERT INTO resources_to_assignments (id_assignments,id_resources,id_custom_resources,id_resources_info,lesson_name,answers_count) VALUES (?,?,?,?,?,?)");
        conn.setAutoCommit(false);
        for (int j = 0; j < id2.length; j++) {
            // Entries whose id or info id is blank are skipped. For example, ids "12,_4", info
            // "5,0", names "A__B" and answers "true__false" give the link rows (12, "", 5, A, 1)
            // and ("", 4, "", B, 0).
            if (!id2[j].trim().isEmpty() && !info2[j].trim().isEmpty()) {
                ps.setInt(1, newId);
                // An id containing "_" is stored as a custom id with the underscores removed. An
                // info id of "0" is stored as empty, and an answer flag of "true" in any case
                // becomes 1.
                ps.setString(2, ((id2[j].contains("_")) ? "" : id2[j]));
                ps.setString(3, ((id2[j].contains("_")) ? id2[j].replace("_", "") : ""));
                ps.setString(4, ((info2[j].equalsIgnoreCase("0")) ? "" : info2[j]));
                ps.setString(5, names2[j]);
                ps.setInt(6, ((answers_true2[j].equalsIgnoreCase("true")) ? 1 : 0));
                ps.addBatch();
            }
        }
        ps.executeBatch();
        conn.commit();
        conn.setAutoCommit(true);
        ps.close();
        return newId;
    }

    /**
     * A resourceType of exactly "normal" matches id_resources; any other value matches
     * id_custom_resources.
     */
    public void deleteLessonFromAssignment(int id_assignments, int id_lessons, String resourceType) throws SQLException {
        PreparedStatement ps;
        String sql = "";
        if (resourceType.equals("normal")) {
            sql = "DELETE FROM resources_to_assignments WHERE id_assignments=? AND id_resources=?";
        } else {
            sql = "DELETE FROM resources_to_assignments WHERE id_assignments=? AND id_custom_resources=?";
        }
        ps = conn.prepareStatement(sql);
        ps.setInt(1, id_assignments);
        ps.setInt(2, id_lessons);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * The table name is spliced in. MAX over an empty table yields one NULL row, which getInt
     * reads as 0, so an empty table returns 0 rather than -1.
     */
    public int getMaxId(String table) throws SQLException {
        String sql = "SELECT MAX(id) FROM " + table;
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        int id = -1;
        if (rs.next()) {
            id = rs.getInt(1);
        }
        ps.close();
        return id;
    }

    /**
     * Counts only the teacher's assignments in state 'active'.
     */
    public int countTeacherAssIds(int teacher_id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT COUNT(id) FROM assignments WHERE id_users=? AND state='active'");
        ps.setInt(1, teacher_id);
        ResultSet rs = ps.executeQuery();
        int num = 0;
        if (rs.next()) {
            num = rs.getInt(1);
        }
        ps.close();
        return num;
    }

    /**
     * Returns 0 when the user has no assignments, since MAX then yields NULL.
     */
    public int getAssignmentMaxArrangeNum(int userId) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT MAX(assignments_arrange) FROM assignments WHERE id_users=?");
        ps.setInt(1, userId);
        ResultSet rs = ps.executeQuery();
        int num = 0;
        if (rs.next()) {
            num = rs.getInt(1);
        }
        ps.close();
        return num;
    }

    /**
     * The id_users condition stops the update from touching an assignment owned by someone else.
     */
    public void setAssignmentArrangeNum(int userId, int idAss, int arrangeNum) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("UPDATE assignments SET assignments_arrange=? WHERE id=? AND id_users=?");
        ps.setInt(1, arrangeNum);
        ps.setInt(2, idAss);
        ps.setInt(3, userId);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Array order becomes arrange values 1 to n; for example, ["8","3"] sets 8 to 1 and 3 to 2.
     * Ids owned by another user are left unchanged, and a non-numeric entry throws a
     * NumberFormatException partway through.
     */
    public void setArrangeForAssignments(int userId, String[] idsAss) throws SQLException {
        for (int i = 0; i < idsAss.length; i++) {
            PreparedStatement ps = conn.prepareStatement("UPDATE assignments SET assignments_arrange=? WHERE id=? AND id_users=?");
            int id = Integer.valueOf(idsAss[i]);
            ps.setInt(1, i + 1);
            ps.setInt(2, id);
            ps.setInt(3, userId);
            ps.executeUpdate();
            ps.close();
        }
    }

    /**
     * Column and table names are spliced in, and the value is read by the column label, so getCol
     * must be the plain column name. Returns an empty string when the id is absent.
     */
    public Object getOneCellValue(String getCol, String table, int id) throws SQLException {
        PreparedStatement ps;
        ResultSet rs;
        String sql = "SELECT " + getCol + " FROM " + table + " WHERE id=" + id;
        ps = conn.prepareStatement(sql);
        rs = ps.executeQuery();
        Object cont = (rs.next()) ? rs.getObject(getCol) : "";
        ps.close();
        return cont;
    }

    /**
     * With no WHERE clause, this returns the column of the first row SQLite yields, or an empty
     * string for an empty table.
     */
    public Object getOneCellValue(String getCol, String table) throws SQLException {
        PreparedStatement ps;
        ResultSet rs;
        String sql = "SELECT " + getCol + " FROM " + table;
        ps = conn.prepareStatement(sql);
        rs = ps.executeQuery();
        Object cont = (rs.next()) ? rs.getObject(getCol) : "";
        ps.close();
        return cont;
    }

    /**
     * Returns -1 when no icon row has that path.
     */
    public int getIconSize(String path) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT icon_size FROM icons WHERE icon_path=?");
        ps.setString(1, path);
        ResultSet rs = ps.executeQuery();
        int size = -1;
        if (rs.next()) {
            size = rs.getInt(1);
        }
        ps.close();
        rs.close();
        return size;
    }

    /**
     * The cursor is advanced once without checking the result, so a known path is expected.
     */
    public Object getIcon(String path) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT icon_data FROM icons WHERE icon_path=? LIMIT 1");
        ps.setString(1, path);
        ResultSet rs = ps.executeQuery();
        rs.next();
        Object icon = rs.getObject(1);
        ps.close();
        rs.close();
        return icon;
    }

    /**
     * Returns groups whose group_type is the given value, 0 or the admin's id, sorted by
     * group_type. For example, groupType 5 and admin id 1 select types 0, 1 and 5. Each row is a
     * Vector of id, group_name, group_type.
     */
    public Vector getAllGroups(int groupType) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id FROM users WHERE type='admin'");
        ResultSet rs = ps.executeQuery();
        int adminId = -1;
        if (rs.next()) {
            adminId = rs.getInt("id");
        }
        String sql = "SELECT * FROM groups WHERE group_type=" + groupType + " OR group_type=0 OR group_type=" + adminId + " ORDER BY group_type";
        PreparedStatement ps2 = conn.prepareStatement(sql);
        rs = ps2.executeQuery();

        Vector data = new Vector();
        while (rs.next()) {
            Vector col = new Vector();
            col.add(rs.getInt("id"));
            col.add(rs.getString("group_name"));
            col.add(rs.getInt("group_type"));
            data.add(col);
        }
        ps.close();
        ps2.close();
        return data;
    }

    public void changeGroupName(String name, int id_groups) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("UPDATE groups SET group_name=? WHERE id=?");
        logger.info("name changed from DbManager");
        ps.setString(1, name);
        ps.setInt(2, id_groups);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Each row holds surname, name, patronymic and id in that order; checkGroupForFreeUsers relies
     * on id being at index 3.
     */
    public Vector<Vector<Object>> getGroupUsers(int idOfGroup) throws SQLException {
        String sql="SELECT  users.surname, users.name, users.patronymic, users.id FROM users_to_groups "
                + "JOIN users ON users.id=users_to_groups.id_users "
                + "JOIN groups ON groups.id=users_to_groups.id_groups WHERE users_to_groups.id_groups="+idOfGroup;
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        int columnCount = rs.getMetaData().getColumnCount();
        Vector<Vector<Object>> data = new Vector<>();
        while (rs.next()) {
            Vector<Object> col = new Vector<>();
            for (int i = 1; i <= columnCount; i++) {
                col.add(rs.getObject(i));
            }
            data.add(col);
        }
        ps.close();
        return data;
    }

    /**
     * A boxed Integer argument selects this overload, while an int argument selects the Vector
     * version above. Rows are sorted by surname and keyed studentId, name, surname, patronymic.
     */
    public ArrayList<LinkedHashMap<String, Object>> getGroupUsers(Integer group_id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT users.name, users.surname, users.patronymic, users.id FROM users_to_groups "
                + "JOIN users ON users.id=users_to_groups.id_users "
                + "JOIN groups ON groups.id=users_to_groups.id_groups WHERE users_to_groups.id_groups=? "
                + "ORDER BY users.surname");
        ps.setInt(1, group_id);
        ResultSet rs = ps.executeQuery();
        ArrayList<LinkedHashMap<String, Object>> data = new ArrayList<>();
        LinkedHashMap<String, Object> col;
        while (rs.next()) {
            col = new LinkedHashMap<>();
            col.put("studentId", rs.getString("id"));
            col.put("name", rs.getString("name"));
            col.put("surname", rs.getString("surname"));
            col.put("patronymic", rs.getString("patronymic"));
            data.add(col);
        }
        return data;
    }

    /**
     * Returns the groups whose group_type equals the given user id. group_type is compared with
     * user ids throughout this class, as getVisibleAdminGroupsForUser does with the admin id.
     */
    public Vector getOneUserGroups(int idOfUser) throws SQLException {
        String sql = "SELECT * FROM groups WHERE group_type=" + idOfUser;
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        Vector col;


        Vector data = new Vector();
        while (rs.next()) {
            col = new Vector();
            col.add(rs.getInt("id"));
            col.add(rs.getString("group_name"));
            col.add(rs.getInt("group_type"));
            data.add(col);
        }
        ps.close();
        return data;
    }

    /**
     * Unites the groups the user is linked to through admin_groups_to_users with the groups whose
     * group_type equals the user id. UNION drops rows that appear in both, and the result is
     * sorted by group_name.
     */
    public ArrayList<LinkedHashMap<String, Object>> getOneUserAndAdminGroups(int id_user) throws SQLException {
        getAdminId();
        ResultSet rs;
        PreparedStatement ps;

        String sql="SELECT groups.id, groups.group_name, groups.group_type FROM groups "
                + "JOIN admin_groups_to_users ON groups.id=admin_groups_to_users.id_groups "                
                + "WHERE admin_groups_to_users.id_users=? UNION SELECT groups.id, groups.group_name, groups.group_type FROM groups WHERE group_type=? "
                + "ORDER BY group_name ";
        
        ps=conn.prepareStatement(sql);
        ps.setInt(1, id_user);
        ps.setInt(2, id_user);
        rs=ps.executeQuery();
        ArrayList<LinkedHashMap<String, Object>> data=new ArrayList<>();
        LinkedHashMap<String,Object> row;
        while(rs.next()) {
            row=new LinkedHashMap<>();
            row.put("group_id", rs.getString("id"));
            row.put("group_name",rs.getString("group_name"));
            row.put("group_type",rs.getString("group_type"));
            data.add(row);
        }
        ps.close();
        return data;
    }

    /**
     * Each row holds name, surname, patronymic, id, login, pass and type in that order.
     */
    public Vector getGroupUsersFullInfo(int id_group) throws SQLException {
        String sql="SELECT users.name, users.surname, users.patronymic, users.id, users.login, users.pass, users.type  FROM users_to_groups JOIN users ON users.id=users_to_groups.id_users "
                + "JOIN groups ON groups.id=users_to_groups.id_groups WHERE users_to_groups.id_groups="+id_group;
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        int columnCount = rs.getMetaData().getColumnCount();
        Vector data = new Vector();
        Vector<Object> col;
        while (rs.next()) {
            col = new Vector();
            for (int i = 1; i <= columnCount; i++) {
                col.add(rs.getObject(i));
            }
            data.add(col);
        }
        ps.close();
        return data;
    }

    /**
     * Moves the membership from group oldId to idGroup. Nothing changes when the user has no link
     * to oldId.
     */
    public void changeUserGroup(int id_user, int idGroup, int oldId) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("UPDATE users_to_groups SET id_groups=? WHERE id_users=? AND id_groups=?");
        ps.setInt(1, idGroup);
        ps.setInt(2, id_user);
        ps.setInt(3, oldId);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Returns the membership row id, or -1 when the user is not in the group.
     */
    public int checkUserInGroup(int iduser, int idgroup) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id FROM users_to_groups WHERE id_users=? AND id_groups=?");
        ps.setInt(1, iduser);
        ps.setInt(2, idgroup);
        ResultSet rs = ps.executeQuery();
        int id = -1;
        if (rs.next()) {
            id = rs.getInt(1);
        }
        ps.close();
        return id;
    }

    /**
     * Returns true as soon as one member of the group has at most one membership in total, that is
     * only this group. For example, members with 1 and 3 links give true at the first. An empty
     * group gives false.
     */
    public boolean checkGroupForFreeUsers(int idgroup) throws SQLException {
        Vector<Vector<Object>> data = getGroupUsers(idgroup);
        int iduser;
        String sql = "SELECT COUNT(id) FROM users_to_groups WHERE id_users=?";
        PreparedStatement ps;
        for (int i = 0; i < data.size(); i++) {
            iduser = Integer.valueOf(data.get(i).get(3).toString());//индекс 3 - столбец users.id в выборке группы
            ps = conn.prepareStatement(sql);
            ps.setInt(1, iduser);
            ResultSet rs = ps.executeQuery();
            int size = 0;
            if (rs.next()) {
                size = rs.getInt(1);
            }
            if (size <= 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the user has more than one membership row.
     */
    public boolean checkUserInOtherGroups(int iduser) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT COUNT(id) FROM users_to_groups WHERE id_users=?");
        ps.setInt(1, iduser);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            if (rs.getInt(1) > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns MAX(id) of groups after the insert as the new group's id.
     */
    public int createNewGroup(String name, int groupType) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("INSERT INTO groups (group_name,group_type) values (?,?)");
        ps.setString(1, name);
        ps.setInt(2, groupType);
        ps.executeUpdate();

        PreparedStatement ps2 = conn.prepareStatement("SELECT MAX(id) FROM groups");
        ResultSet rs = ps2.executeQuery();
        int idNext = -1;
        if (rs.next()) {
            idNext = rs.getInt(1);
        }
        ps.close();
        ps2.close();
        return idNext;
    }

    /**
     * Removes the group and its membership rows, then runs the full deleteUser cascade, with
     * client notification, for each listed id. A null or empty list removes only the group.
     */
    public void deleteGroup(int id_group, ArrayList<Integer> idUsers) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("DELETE FROM groups WHERE groups.id=?");
        ps.setInt(1, id_group);
        ps.executeUpdate();
        PreparedStatement ps2 = conn.prepareStatement("DELETE FROM users_to_groups WHERE users_to_groups.id_groups=?");
        ps2.setInt(1, id_group);
        ps2.executeUpdate();
        if (idUsers != null && idUsers.size() > 0) {
            for (Integer i : idUsers) {
                deleteUser(i);
            }
        }
        ps.close();
        ps2.close();
    }

    /**
     * Unlike checkLogin, neither value is trimmed, so surrounding spaces must match exactly.
     */
    public boolean checkLoginPassExists(String login, String pass) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id FROM users WHERE login=? AND pass=?");
        ps.setString(1, login);
        ps.setString(2, pass);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            ps.close();
            rs.close();
            return true;
        }
        ps.close();
        rs.close();
        return false;
    }

    public void changeUserType(String str, int userId) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("UPDATE users SET type=? WHERE id=?");
        ps.setString(1, str);
        ps.setInt(2, userId);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Collects the ids of groups whose group_type is adminGroupType or 0, then returns true on the
     * first one that contains the user.
     */
    public boolean checkUserInAdminGroups(int userId, int adminGroupType) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id FROM groups WHERE group_type=? OR group_type=0");
        logger.info("admin id: " + adminGroupType);
        ps.setInt(1, adminGroupType);
        ResultSet rs = ps.executeQuery();
        ArrayList groupsId = new ArrayList<>();
        while (rs.next()) {
            groupsId.add(rs.getObject("id"));
        }
        for (Integer i : (ArrayList<Integer>) groupsId) {
            if (checkUserInGroup(userId, i) != -1) {
                return true;
            }
        }
        ps.close();
        return false;
    }

    public void removeUserFromGroup(int userId, int groupId) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("DELETE FROM users_to_groups WHERE id_users=? AND id_groups=?");
        ps.setInt(1, userId);
        ps.setInt(2, groupId);
        ps.executeUpdate();
        ps.close();
    }

    //get searching normal reseorces info
    public ArrayList<HashMap<String, String>> getSearchResInfo(String grade, String subject, String keywords, String userId) throws SQLException {
        // Runs before the quotes in keywords are doubled below, so the keyword lookup sees the
        // text as given.
        Set<Integer> ids = getKeywordsResources(keywords);
        String sql = ""
                + "SELECT id, id_resources, lesson, answers_count FROM resources_info "
                + "WHERE active='active' ";
        ArrayList<String> params = new ArrayList<>();

        if (!grade.isEmpty()) {
            sql += " AND grade=? ";
            params.add(grade);
        }
        if (!subject.isEmpty()) {
            sql += " AND subject=? ";
            params.add(subject);
        }
        // The id set prints as "[3, 7]", and the brackets are stripped to give "3, 7". An empty
        // set leaves IN (), which SQLite accepts and which matches no row.
        if (!keywords.isEmpty()) {
            sql += " AND id_resources IN (" + ids.toString().replaceAll("\\[|\\]", "") + ") ";
        }

        //берут все по теме из custom ресурсов
        String c_search = "";
        String c_grade = "", c_subject = "";
        // Custom lessons are matched on the lesson name with two LIKE patterns, the all-lowercase
        // text and the text with its first letter upper-cased; for example, "fractions" tries
        // '%fractions%' and '%Fractions%'. SQLite LIKE ignores case only for ASCII letters, so the
        // second pattern matters for other scripts. The text is spliced into the SQL with single
        // quotes doubled.
        if (!keywords.isEmpty()) {
            keywords = keywords.replaceAll("'", "''");
            logger.info("C_SEARCH: " + keywords);
            String toSmall = keywords.toLowerCase();
            String firstCap="";
            if (keywords.length() > 0) {
                String s = keywords.substring(0, 1);
                firstCap = s.toUpperCase() + keywords.substring(1);
            }
            c_search = " AND ( custom_resource_lesson LIKE '%" + toSmall + "%'"
                    + " OR custom_resource_lesson LIKE '%" + firstCap + "%' ) ";
        }
        if (!grade.isEmpty()) {
            c_grade = " AND custom_resource_grade=? ";
            params.add(grade);
        }
        if (!subject.isEmpty()) {
            c_subject += " AND custom_resource_subject=? ";
            params.add(subject);
        }
        params.add(userId);

        // The custom part returns '0' as id and id||'_' as id_resources, so custom lesson 4 comes
        // back as "4_". That string still contains "_", which the other methods use to recognise
        // custom ids.
        sql += String.format(""
                + " UNION SELECT "
                + "'0',id||'_',custom_resource_lesson, answers_count FROM custom_resources "
                + "WHERE 1=1 %s %s %s AND (id_users=? OR published='true')", c_search, c_grade, c_subject);
        logger.info("search sql: " + sql);
        ArrayList<HashMap<String, String>> res = new ArrayList<>();
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            logger.info("setting: " + params.get(i));
            ps.setString(i + 1, params.get(i));
        }
        ResultSet rs = ps.executeQuery();
        // "id" carries id_resources, or the custom id with its underscore; "res_id" carries the
        // resources_info id, or '0' for custom rows.
        while (rs.next()) {
            HashMap<String, String> eachmap = new HashMap<>();
            eachmap.put("id", rs.getString("id_resources"));
            eachmap.put("res_id", rs.getString("id"));
            eachmap.put("lesson", rs.getString("lesson"));
            eachmap.put("answers_count", rs.getString("answers_count"));
            res.add(eachmap);
        }
        ps.close();
        logger.info("resources found: " + res);
        return res;
    }

    /**
     * Returns the active resource ids that carry every keyword, matched in lower case. The text is
     * split on a comma with at most one following space, or on any single whitespace, so "a, b c"
     * gives a, b and c. Two spaces after a comma yield an empty key, which adds its own lookup.
     * Blank input returns an empty set.
     */
    public Set<Integer> getKeywordsResources(String keywords) {
        Set<Integer> ids = new HashSet<>();

        String[] keys = keywords.split("(,\\s?)|\\s");
        if (keys.length == 1 && keys[0].trim().isEmpty()) {
            return ids;
        }
       String sql = "SELECT keywords_to_resources.id_resources FROM keywords_to_resources "
                + "JOIN keywords ON keywords_to_resources.id_keywords=keywords.id "
                + "JOIN resources_info ON keywords_to_resources.id_resources=resources_info.id_resources "
                + "WHERE keywords.keyword=? AND resources_info.active='active'";
        PreparedStatement ps =null;
        try {
            for (int i = 0; i < keys.length; i++) {
                ps = conn.prepareStatement(sql);
                ps.setString(1, keys[i].trim().toLowerCase());
                ResultSet rs = ps.executeQuery();
                Set<Integer> list = new HashSet<>();
                while (rs.next()) {
                    list.add(rs.getInt("id_resources"));
                }
                ps.close();
                logger.info("keyword \"" + keys[i] + "\" ids: " + list);
                // The first keyword seeds the set and each later one intersects it, so a resource
                // must match all keywords. Once the set is empty, the remaining keywords are not
                // queried.
                if (i == 0) {
                    ids = list;
                } else {
                    if (ids.isEmpty()) {
                        return ids; //if no topics with keywords found - break
                    }
                    ids.retainAll(list);
                }
            }
        } catch (SQLException ex) {
            logger.error(ex.getMessage(),ex);
            return ids;
        }
        logger.info("all filtered ids: " + ids);
        return ids;
    }
  

    /**
     * Returns every column of every subjects row, in column order.
     */
    public Vector<Vector<Object>> getDefaultSubjects() throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT * FROM subjects");
        ResultSet rs = ps.executeQuery();
        int columnCount = rs.getMetaData().getColumnCount();
        Vector<Vector<Object>> data = new Vector<>();
        while (rs.next()) {
            Vector<Object> row = new Vector<>();
            for (int i = 1; i <= columnCount; i++) {
                row.add(rs.getObject(i));
            }
            data.add(row);
        }
        ps.close();
        return data;
    }

    /**
     * Returns MAX(id) of subjects after the insert as the new subject's id.
     */
    public int addDefaultSubject(String subjectName) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("INSERT INTO subjects (subject_name) VALUES (?)");
        ps.setString(1, subjectName);
        ps.executeUpdate();
        PreparedStatement ps2 = conn.prepareStatement("SELECT MAX(id) FROM subjects");
        ResultSet rs = ps2.executeQuery();
        int id = -1;
        if (rs.next()) {
            id = rs.getInt(1);
        }
        ps.close();
        ps2.close();
        return id;
    }

    public void deleteDefaultSubject(int id) throws SQLException {
        // The id is spliced into the SQL text.
        String sql = "DELETE FROM subjects WHERE id=" + id;
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Returns the first group id with exactly this name, or -1.
     */
    public int checkGroupExistanceByName(String name) throws SQLException {
        String sql = "SELECT id FROM groups WHERE group_name=?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, name);
        ResultSet rs = ps.executeQuery();
        int id = -1;
        if (rs.next()) {
            id = rs.getInt("id");
        }
        ps.close();
        return id;
    }

    public int getTeachersGroupId() throws SQLException {
        // Looks up a group of type 0 by a fixed name. The cursor is advanced once without
        // checking, so that group is expected to exist.
        PreparedStatement ps = conn.prepareStatement("SELECT id FROM groups WHERE group_type=0 AND group_name='Учителя'");
        ResultSet rs = ps.executeQuery();
        rs.next();
        int id = rs.getInt("id");
        ps.close();
        return id;
    }

    /**
     * Table and column names are spliced in, while the value is bound as a string.
     */
    public void updateOneCell(int id, String table, String column, String value) throws SQLException {
        String sql = "UPDATE " + table + " SET " + column + "=? WHERE id=" + id;
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, value);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Writes one link row per index of the five parallel arrays, which must be equally long, in a
     * single batch. Synchronized, so concurrent additions do not share the connection's
     * auto-commit switch.
     */
    public synchronized void addLessonsToAssignment(int assId, String[] id, String[] isCustom, String[] res_info_id, String[] lessonNames, String[] answersModeTrue) throws SQLException {
        PreparedStatement ps2 = conn.prepareStatement("INSERT INTO resources_to_assignments (id_assignments, id_resources, id_custom_resources, id_resources_info, lesson_name, answers_count) VALUES (?,?,?,?,?,?)");
        for (int j = 0; j < id.length; j++) {
            String ic = isCustom[j];
            String ri = id[j];
            String rii = res_info_id[j];
            String ln = lessonNames[j];
            String aw = answersModeTrue[j];
            ps2.setInt(1, assId);
            // An isCustom value of "true" stores the id as a custom id. Any other value stores it
            // as a resource id, and the info id is kept only when the value is exactly "false".
            ps2.setString(2, ic.equals("true") ? "" : ri);
            ps2.setString(3, ic.equals("true") ? ri : "");
            ps2.setString(4, ic.equals("false") ? rii : "");
            ps2.setString(5, ln);
            ps2.setInt(6, (aw.equalsIgnoreCase("true") ? 1 : 0));
            ps2.addBatch();
        }
        conn.setAutoCommit(false);
        ps2.executeBatch();
        conn.commit();
        conn.setAutoCommit(true);
        ps2.clearBatch();
        ps2.close();
    }

    /**
     * Array order becomes resources_arrange values 1 to n within the assignment.
     */
    public synchronized void setArrangeForLessons(int assId, String[] resId, String[] resInfoIds) throws SQLException { 
        // A row is matched by its info id and by either id_resources equal to the given id or
        // id_custom_resources equal to it with underscores removed. For example, "_4" matches
        // custom id 4, while "12" matches resource 12.
        PreparedStatement ps = conn.prepareStatement("UPDATE resources_to_assignments SET resources_arrange=? WHERE id_assignments=? AND id_resources_info=? AND (id_resources=? OR id_custom_resources=replace(?,'_',''))");
        for (int i = 0; i < resId.length; i++) {            
            String r=resId[i];            
            // An info id of "0" is matched against the empty value that the insert methods store
            // for custom links.
            String ri=(resInfoIds[i].equals("0")) ? "" : resInfoIds[i];

            ps.setInt(1, i + 1);
            ps.setInt(2, assId);
            ps.setString(3, ri);
            ps.setString(4, r);
            ps.setString(5, r);
            ps.addBatch();
        }
        conn.setAutoCommit(false);
        int[] a = ps.executeBatch();
        logger.info("rearranged array: " + Arrays.toString(a));
        conn.commit();
        ps.clearBatch();
        conn.setAutoCommit(true);
        ps.close();
    }

    /**
     * Updates the assignment's settings. A dd/MM/yyyy delay date earlier than today is replaced by
     * today's date. An unparsable date throws java.text.ParseException before anything is written.
     */
    public void changeAssignmentSettings(int assId, String assType, String assTime, String assDelay, String assComments, String assName) throws SQLException, java.text.ParseException {
        PreparedStatement ps = conn.prepareStatement("UPDATE assignments SET type=?, time=?, delay_time=?, comments=?, name=? WHERE id=?");
        ps.setString(1, assType);
        ps.setString(2, assTime);
        if (assDelay != null && !assDelay.isEmpty()) {
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            Date d = new Date();
            Date delayDate = df.parse(assDelay);
            // Formatting and reparsing today's date drops the time of day, so a delay equal to
            // today is not before it and is kept.
            Date today = df.parse(df.format(d));
            logger.info("DATE IS AFTER CURRENT?: " + delayDate.before(today));
            if (delayDate.before(today)) {
                assDelay = df.format(today);
                logger.info("DATE " + delayDate + " SET TO " + assDelay);
            }
        }
        ps.setString(3, assDelay);
        ps.setString(4, assComments);
        ps.setString(5, assName);
        ps.setInt(6, assId);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * A new custom lesson starts with published set to "false". Its id is taken from MAX(id) right
     * after the insert.
     */
    public int createNewCustomLesson(int userId, String grade, String subject, String theme, String lesson, int answersCount) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("INSERT INTO custom_resources (id_users,custom_resource_grade,custom_resource_subject,custom_resource_theme,custom_resource_lesson,published,answers_count) VALUES (?,?,?,?,?,?,?)");
        ps.setInt(1, userId);
        ps.setString(2, grade);
        ps.setString(3, subject);
        ps.setString(4, theme);
        ps.setString(5, lesson);
        ps.setString(6, "false");
        ps.setInt(7,answersCount);
        ps.executeUpdate();
        int id = getMaxId("custom_resources");
        ps.close();
        return id;
    }

    public void changeCustomLesson(int customLessonId, String grade, String subject, String theme, String lesson, int answers_count) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("UPDATE custom_resources SET custom_resource_grade=?, custom_resource_subject=?, custom_resource_theme=?, custom_resource_lesson=?, answers_count=? WHERE id=?");
        ps.setString(1, grade);
        ps.setString(2, subject);
        ps.setString(3, theme);
        ps.setString(4, lesson);
        ps.setInt(5,answers_count);
        ps.setInt(6, customLessonId);
        ps.executeUpdate();
        ps.close();
    }

    public void deleteCustomResource(int resId) throws SQLException {
        // Only the custom_resources row is removed; assignment links and folders on disk are left
        // as they are.
        PreparedStatement ps = conn.prepareStatement("DELETE FROM custom_resources WHERE id=?");
        ps.setInt(1, resId);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * groupUsers maps each group id to a comma-separated list of student ids. Each existing
     * student gets a 'pending' link. Each group is sent as its own batch and commit.
     */
    public void setAssignmentToStudents(int assId, JSONObject groupUsers) throws SQLException {
        //{"id_groups":"id_student,id_student"}
        String sql = "INSERT INTO assignments_to_users (id_users,id_assignments,assignment_status,id_groups) VALUES (?,?,?,?)";
        for (Object group : groupUsers.keySet()) {
            // A non-numeric student id makes userExists(String) return false, so it is skipped
            // like a deleted user.
            String[] students = groupUsers.get(group).toString().split(",");
            PreparedStatement ps = conn.prepareStatement(sql);
            for (int i = 0; i < students.length; i++) {
                if (userExists(students[i])) { //пропускаем пользователей, которых уже нет в БД
                    int user_id = Integer.valueOf(students[i]);
                    ps.setInt(1, user_id);
                    ps.setInt(2, assId);
                    ps.setString(3, "pending");
                    ps.setInt(4, Integer.valueOf(group.toString()));
                    ps.addBatch();
                    logger.info("назначено задание " + assId + " ученику " + user_id + " в группе " + group);
                }
            }
            conn.setAutoCommit(false);
            ps.executeBatch();
            conn.commit();
            conn.setAutoCommit(true);
            ps.clearBatch();
            ps.close();
        }
    }

    /**
     * Returns the status of the student's unfinished link, or an empty string when there is none.
     */
    public String getDeletingAssignmentStatus(int useId, int assId, int groupId) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT assignment_status FROM assignments_to_users WHERE id_users=? AND id_assignments=? AND id_groups=? AND assignment_status<>'finished'");
        ps.setInt(1, useId);
        ps.setInt(2, assId);
        ps.setInt(3, groupId);
        ResultSet rs = ps.executeQuery();
        String st = "";
        if (rs.next()) {
            st = rs.getString("assignment_status");
        }
        ps.close();
        return st;
    }

    public void deleteAssignedAssignmentByStatus(int userId, int assId, int groupId, String status) throws SQLException {
        // The status condition limits the delete to links that still have the given state.
        PreparedStatement ps = conn.prepareStatement("DELETE FROM assignments_to_users WHERE id_users=? AND id_assignments=? AND id_groups=? AND assignment_status=?");
        ps.setInt(1, userId);
        ps.setInt(2, assId);
        ps.setInt(3, groupId);
        ps.setString(4, status);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Returns every unfinished assignment of the student with its creator's names, ordered by
     * creator first name. The student id is spliced into the SQL text.
     */
    public ArrayList<LinkedHashMap<String, Object>> getStudentAssignments(int student_id) throws SQLException {
        String sql="SELECT assignments_to_users.id_assignments, assignments_to_users.assignment_status, assignments_to_users.id_groups, assignments.id, assignments.name, assignments.comments, assignments.type, assignments.time, assignments.delay_time, assignments.id_users AS creatorId, users.name AS creatorName, users.surname AS creatorSurname, users.patronymic AS creatorPatronymic "
                + "FROM assignments "
                + "JOIN assignments_to_users ON assignments_to_users.id_assignments=assignments.id "
                + "JOIN users ON assignments.id_users=users.id "
                + "WHERE assignments_to_users.id_users="+student_id + " "
                + "AND assignments_to_users.assignment_status!='finished' "
                + "ORDER BY creatorName";
        
        PreparedStatement ps=conn.prepareStatement(sql);
        ResultSet rs= ps.executeQuery();
        ArrayList<LinkedHashMap<String, Object>> assignment = new ArrayList<>();
        LinkedHashMap<String, Object> eachAssignment;
        while(rs.next()) {
            eachAssignment=new LinkedHashMap<>();
                eachAssignment.put("assId",rs.getString("id"));//assignments.id
                eachAssignment.put("assName",rs.getString("name")); //assignments.name
                eachAssignment.put("creatorName", rs.getString("creatorName"));
                eachAssignment.put("creatorSurname", rs.getString("creatorSurname"));
                eachAssignment.put("creatorPatronymic", rs.getString("creatorPatronymic"));
                eachAssignment.put("creatorId", rs.getString("creatorId"));
                eachAssignment.put("assComments", rs.getString("comments"));//assignments.comments
                eachAssignment.put("assTime", rs.getString("time"));//assignments.time
                eachAssignment.put("assDelayTime", rs.getString("delay_time"));//assignments.delay_time
                eachAssignment.put("assType", rs.getString("type"));//assignments.type
                eachAssignment.put("assGroup", rs.getString("id_groups")); //assignments_to_users.id_groups                
            assignment.add(eachAssignment);
        }
        ps.close();
        return assignment;
    }

    /**
     * Sets the assignment-wide state; other methods here use 'active', 'archived' and 'deleted'.
     */
    public void setAssignmentState(String state, int assId) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("UPDATE assignments SET state=? WHERE id=?");
        ps.setString(1, state);
        ps.setInt(2, assId);
        ps.executeUpdate();
        ps.close();
    }

    public static void main(String[] args) throws SQLException {
    }

    /**
     * Lists product rows other than one fixed product name, sorted by name, with status returned
     * as raw bytes.
     */
    public ArrayList<LinkedHashMap<String, Object>> getInstalledProducts() throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id,product,status FROM products WHERE product!='meltaNex' ORDER BY product");
        ResultSet rs = ps.executeQuery();
        ArrayList<LinkedHashMap<String, Object>> res = new ArrayList<>();
        LinkedHashMap<String, Object> map;
        while (rs.next()) {
            map = new LinkedHashMap<>();
            map.put("id", rs.getInt("id"));
            map.put("product", rs.getString("product"));
            map.put("status", rs.getBytes("status"));
            res.add(map);
        }
        ps.close();
        return res;
    }

    /**
     * Rows are selected by chapter, the column that insertResourceInfo fills with the hash. Only
     * rows currently in oldState change, and the number of changed rows is returned.
     */
    public int changeDiscStatus(String discID, String oldState, String newState) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("UPDATE resources_info SET active=? WHERE chapter=? AND active=?");
        ps.setString(1, newState);
        ps.setString(2, discID);
        ps.setString(3, oldState);
        int files = ps.executeUpdate();
        ps.close();
        logger.info(files + " files where set as " + newState);
        return files;
    }

    /**
     * Returns the stored status bytes, or null when the product is unknown.
     */
    public byte[] getProductStatus(String product) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT status FROM products WHERE product=?");
        ps.setString(1, product);
        ResultSet rs = ps.executeQuery();
        byte[] idata = null;
        if (rs.next()) {
            idata = rs.getBytes("status");
        } else {
            idata = null;
        }
        ps.close();
        return idata;
    }

    /**
     * Sets the status of a single link row by its id.
     */
    public void setAssignmentsToUsersStatus(int id_assignments_to_users, String str) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("UPDATE assignments_to_users SET assignment_status=? WHERE id=?");
        ps.setString(1, str);
        ps.setInt(2, id_assignments_to_users);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Moves every link in state 'active' to the given status, across all students, and logs how
     * many changed.
     */
    public void setAssignmentsToUsersStatus(String str) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("UPDATE assignments_to_users SET assignment_status=? WHERE assignment_status='active'");
        ps.setString(1, str);
        int resetCount = ps.executeUpdate();
        ps.close();
        logger.info(resetCount + " заданий восстановлено в режим ожидания");
    }

    /**
     * Finishes only a link that is currently 'active'.
     */
    public void finishAssignment(int id_assignments, int id_users, int id_groups) throws SQLException {
        this.finishAssignment(id_assignments, id_users, id_groups, "active");
    }

    /**
     * Marks the link finished with end_time date('now'), which SQLite gives as the UTC date. The
     * assignment's current name and type are copied into end_name and end_type so the record keeps
     * them if the assignment later changes. Only a link in the given state is updated.
     */
    public void finishAssignment(int id_assignments, int id_users, int id_groups, String state) throws SQLException {
        String sql = "UPDATE assignments_to_users SET assignment_status='finished',end_time=date('now'),end_name=?,end_type=?"
                + " WHERE id_assignments=? AND id_users=? AND id_groups=? AND assignment_status=?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, getOneCellValue("name", "assignments", id_assignments).toString());
        ps.setString(2, getOneCellValue("type", "assignments", id_assignments).toString());
        ps.setInt(3, id_assignments);
        ps.setInt(4, id_users);
        ps.setInt(5, id_groups);
        ps.setString(6, state);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Returns the id of the unfinished link, or -1.
     */
    public int getAssignmetsToUsersId(int id_users, int id_assignments, int id_groups) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id FROM assignments_to_users "
                + "WHERE id_users=? AND id_assignments=? AND id_groups=? AND assignment_status<>'finished'");
        ps.setInt(1, id_users);
        ps.setInt(2, id_assignments);
        ps.setInt(3, id_groups);
        ResultSet rs = ps.executeQuery();
        int id = -1;
        if (rs.next()) {
            id = rs.getInt("id");
        }
        ps.close();
        return id;
    }

    /**
     * Writes one journal row per resource id in a single batch. Ids containing "_" are stored as
     * custom ids without underscores and named from custom_resources; others are named through
     * getLessonName. The lesson name is saved in end_swf_name.
     */
    public synchronized void setNewJournalEntry(int id_assignments_to_users, ArrayList<String> resources) throws SQLException {
        logger.info("в setNewJournalEntry пришло assToUserId: " + id_assignments_to_users);
        PreparedStatement ps = conn.prepareStatement("INSERT INTO journal (id_assignments_to_users,id_resources,id_custom_resources,end_swf_name) VALUES (?,?,?,?)");
        for (int i = 0; i < resources.size(); i++) {
            logger.info("id: " + resources.get(i));
            ps.setInt(1, id_assignments_to_users);
            ps.setString(2, resources.get(i).contains("_") ? "" : resources.get(i));
            ps.setString(3, resources.get(i).contains("_") ? resources.get(i).replace("_", "") : "");
            String lesName = "";
            if (resources.get(i).contains("_")) { //если id содержит этот символ, значит это custom_lesson
                lesName = getOneCellValue("custom_resource_lesson", "custom_resources", Integer.valueOf(resources.get(i).replaceAll("_", ""))).toString();
            } else {
                lesName = getLessonName(Integer.valueOf(resources.get(i)));
            }
            logger.info("SWF NAME TO SAVE: " + lesName);
            ps.setString(4, lesName);
            ps.addBatch();
        }

        conn.setAutoCommit(false);
        ps.executeBatch();
        conn.commit();
        conn.setAutoCommit(true);
        ps.clearBatch();
        ps.close();
    }

    /**
     * Same row layout as setNewJournalEntry, plus the entry text of each JournalEntry in the array
     * column, which countAssignmentProgressPercent later parses as JSON.
     */
    public synchronized void setJournalEntries(int id_assignments_to_users, ArrayList<ActiveAssignment.JournalEntry> resources) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("INSERT INTO journal (id_assignments_to_users,id_resources,id_custom_resources,end_swf_name,array) VALUES (?,?,?,?,?)");
        String lesName = "";
        for (ActiveAssignment.JournalEntry journalData : resources) {
            String id = journalData.getLessonId();
            ps.setInt(1, id_assignments_to_users);
            ps.setString(2, id.contains("_") ? "" : id);
            ps.setString(3, id.contains("_") ? id.replace("_", "") : "");
            if (id.contains("_")) { //если id содержит этот символ, значит это custom_lesson
                lesName = getOneCellValue("custom_resource_lesson", "custom_resources", Integer.valueOf(id.replaceAll("_", ""))).toString();
            } else {
                lesName = getLessonName(Integer.valueOf(id));
            }

            logger.info("writing journal: " + lesName+"  size: "+resources.size());
            ps.setString(4, lesName);
            ps.setString(5, journalData.getEntry());
            ps.addBatch();
        }

        conn.setAutoCommit(false);
        ps.executeBatch();
        conn.commit();
        conn.setAutoCommit(true);
        ps.clearBatch();
        ps.close();
    }

    /**
     * Returns the lesson of the first resources_info row for the resource, or an empty string.
     */
    public String getLessonName(int id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT lesson FROM resources_info WHERE id_resources=?");
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            return rs.getString("lesson");
        }
        return "";
    }

    /**
     * Returns the journal texts of one link without an ORDER BY.
     */
    public ArrayList<String> getJournalArray(int assToUserId) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT array FROM journal WHERE id_assignments_to_users=?");
        ps.setInt(1, assToUserId);
        ResultSet rs = ps.executeQuery();
        ArrayList<String> array = new ArrayList<>();
        while (rs.next()) {
            array.add(rs.getString("array"));
        }
        ps.close();
        return array;
    }

    /**
     * The teacher ids are read before the update, because afterwards no link is left in 'active'
     * to join on.
     */
    public ArrayList<Integer> resetStudentAssignments(int studentId) throws SQLException {
        //ищем учителей, у которых есть "active" задания ученика, и возвращаем их id
        String sql = "SELECT assignments.id_users FROM assignments JOIN assignments_to_users "
                + "ON assignments.id=assignments_to_users.id_assignments AND assignments_to_users.id_users=" + studentId + " "
                + "AND assignments_to_users.assignment_status='active'";
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        ArrayList<Integer> idUsersTeacher = new ArrayList<>();
        while (rs.next()) { //возможны повторы
            idUsersTeacher.add(rs.getInt("id_users"));
        }
        ps.close();
        logger.info("teachers Ids to send ass reset: " + idUsersTeacher);

        //просто сбрасываем в pending все, что было в active
        ps = conn.prepareStatement("UPDATE assignments_to_users SET assignment_status='pending' "
                + "WHERE assignment_status='active' AND id_users=?");
        ps.setInt(1, studentId);
        int set = ps.executeUpdate();
        logger.info("SET TO PENDING " + set);
        ps.close();

        return idUsersTeacher;
    }

    /**
     * The loop keeps the values of the last row read; an unknown id gives an empty map.
     */
    public Map<String, String> getAssignmentData(int assId) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT * FROM assignments WHERE id=?");
        ps.setInt(1, assId);
        ResultSet rs = ps.executeQuery();
        Map<String, String> col = new HashMap<>();
        while (rs.next()) {
            col.put("id", rs.getString("id"));
            col.put("id_users", rs.getString("id_users"));
            col.put("name", rs.getString("name"));
            col.put("type", rs.getString("type"));
            col.put("time", rs.getString("time"));
            col.put("delay_time", rs.getString("delay_time"));
            col.put("comments", rs.getString("comments"));
        }
        return col;
    }

    /**
     * True only when the link row with that id has status 'finished'.
     */
    public boolean isAssignmentFinished(int assToUserId) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT assignment_status FROM assignments_to_users WHERE id=? AND assignment_status='finished'");
        ps.setInt(1, assToUserId);
        ResultSet rs = ps.executeQuery();
        return rs.next();
    }

    /**
     * Stored as the text "true" or "false", the form that the published='true' checks elsewhere
     * compare against.
     */
    public void setCustomResourcePublished(int resId, boolean state) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("UPDATE custom_resources SET published=? WHERE id=?");
        ps.setString(1, String.valueOf(state));
        ps.setInt(2, resId);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Returns the variants row id for the teacher, student and group, or -1.
     */
    public int hasVariant(int teacherId, int id_groups, int studentId) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id FROM variants WHERE id_users_teacher=? AND id_users_student=? AND id_groups=?");
        ps.setInt(1, teacherId);
        ps.setInt(2, studentId);
        ps.setInt(3, id_groups);
        ResultSet rs = ps.executeQuery();
        int id = -1;
        if (rs.next()) {
            id = rs.getInt("id");
        }
        ps.close();
        return id;
    }

    /**
     * Updates the existing variants row or inserts a new one, keyed by teacher, group and student.
     * id_student is unboxed when bound, so it must not be null.
     */
    public void setVariant(int teacherId, int variant, int id_groups, Integer id_student) throws SQLException {
        int id = hasVariant(teacherId, id_groups, id_student);
        String sql = "";
        if (id > 0) {
            sql = "UPDATE variants SET id_users_teacher=?, variant=?, id_groups=?, id_users_student=? WHERE id=?";
        } else {
            sql = "INSERT INTO variants (id_users_teacher,variant,id_groups,id_users_student) VALUES (?,?,?,?)";
        }
        logger.info("SQL: " + sql);
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setInt(1, teacherId);
        ps.setInt(2, variant);
        ps.setInt(3, id_groups);
        ps.setInt(4, id_student);
        if (id > 0) {
            ps.setInt(5, id);
        }
        int updated = ps.executeUpdate();
        logger.info("UPDATED " + updated);
        ps.close();
    }

    /**
     * Returns 0 when no variant is stored.
     */
    public int getVariant(int teacherId, int studentId, int groupId) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT variant FROM variants WHERE id_users_teacher=? AND id_users_student=? AND id_groups=?");
        ps.setInt(1, teacherId);
        ps.setInt(2, studentId);
        ps.setInt(3, groupId);
        ResultSet rs = ps.executeQuery();
        int variant = 0;
        if (rs.next()) {
            variant = rs.getInt("variant");
        }

        ps.close();
        return variant;
    }

    /**
     * Reads the sys bytes of one fixed product row, or null when that row is missing.
     */
    public byte[] getSys() throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT sys FROM products WHERE product='meltaNex'");
        ResultSet rs = ps.executeQuery();
        byte[] sys = null;
        if (rs.next()) {
            sys = rs.getBytes("sys");
        }
        ps.close();
        return sys;
    }

    /**
     * Counts users whose type equals the given text exactly.
     */
    public int countUsersOfType(String userType) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT COUNT(id) FROM users WHERE type=?");
        ps.setString(1, userType);
        ResultSet rs = ps.executeQuery();
        int count = 0;
        if (rs.next()) {
            count = rs.getInt(1);
        }
        ps.close();
        return count;
    }

    /**
     * Probes whether the database accepts writes by inserting a row into system, updating it and
     * deleting it. errorNo counts the steps passed, so the catch block can log which step failed.
     * Any failure returns false.
     */
    public boolean isWriteable() {
        int errorNo = 0;
        try {
            int newId = -1;
            PreparedStatement ps = conn.prepareStatement("INSERT INTO system (writeable) VALUES ('')");
            if (ps.executeUpdate() < 1) {
                logger.info("cannot create fields in db");
                return false;
            }
            errorNo++; //1
            // The row just inserted has the largest id, so MAX(id) selects it for the update and
            // the delete.
            newId = getMaxId("system");
            PreparedStatement ps2 = conn.prepareStatement("UPDATE system SET writeable=? WHERE id=?");
            ps2.setString(1, new Date().toString());
            ps2.setInt(2, newId);
            if (ps2.executeUpdate() < 1) {
                logger.info("cannot write into db fields");
                return false;
            }
            errorNo++; //2
            PreparedStatement ps3 = conn.prepareStatement("DELETE FROM system WHERE id=?");
            ps3.setInt(1, newId);
            if (ps3.executeUpdate() < 1) {
                logger.info("cannot delete fields from db");
                return false;
            }
            errorNo++; //3
            ps.close();
            ps2.close();
            ps3.close();
            return true;
        } catch (SQLException ex) {
            if (errorNo == 0) {
                logger.info("ex cannot create fields in db");
            } else if (errorNo == 1) {
                logger.info("ex cannot write into db fields");
            } else if (errorNo == 2) {
                logger.info("ex cannot delete fields from db");
            }
            logger.info(ex);
            return false;
        }
    }

    /**
     * Same update as updateOneCell with the arguments in a different order.
     */
    public void setOneCellValueById(String table, String column, String value, int id) throws SQLException {
        String sql = "UPDATE " + table + " SET " + column + "=? WHERE id=" + id;
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, value);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Matches on the password alone among admin users. Returns the id, or -1.
     */
    public int checkAdminPass(String pass) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id FROM users WHERE pass=? AND type='admin'");
        ps.setString(1, pass);
        ResultSet rs = ps.executeQuery();
        return (rs.next()) ? rs.getInt("id") : -1;
    }

    /**
     * Appends a Boolean as a fourth element to each admin group row [id, name, type], true when
     * the user is linked to that group in admin_groups_to_users.
     */
    public Vector<Vector<Object>> getVisibleAdminGroupsForUser(int user_id) throws SQLException {
        Vector<Vector<Object>> vec = getOneUserGroups(getAdminId());
        for (Vector<Object> vecG : vec) {
            vecG.add(isGroupsVisibleForUser(Integer.valueOf(vecG.get(0).toString()), user_id));
        }
        return vec;
    }

    public boolean isGroupsVisibleForUser(int gr_id, int user_id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id FROM admin_groups_to_users WHERE id_groups=? AND id_users=?");
        ps.setInt(1, gr_id);
        ps.setInt(2, user_id);
        ResultSet rs = ps.executeQuery();
        return rs.next();
    }

    /**
     * true inserts a link without checking for an existing one; false deletes the matching link.
     */
    public void setUserAdminGroupVisibility(int user_id, int group_id, boolean visible) throws SQLException {
        String sql = "";
        if (visible) {
            sql = "INSERT INTO admin_groups_to_users (id_users,id_groups) VALUES (?,?)";
            logger.info("user " + user_id + " now can see group " + group_id);
        } else {
            sql = "DELETE FROM admin_groups_to_users WHERE id_users=? AND id_groups=?";
            logger.info("user " + user_id + " now can't see group " + group_id);
        }
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setInt(1, user_id);
        ps.setInt(2, group_id);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * str is spliced both as a column of resources_info and with the custom_resource_ prefix; for
     * example, "grade" reads grade and custom_resource_grade. UNION removes duplicates, and the
     * ORDER BY name resolves to the first SELECT's column.
     */
    public ArrayList<String> getCustomResBoxData(String str, int id_user) throws SQLException {
        String sql = "SELECT DISTINCT " + str + " FROM resources_info WHERE active='active' "
                + "UNION "
                + "SELECT DISTINCT custom_resource_" + str + " FROM custom_resources "
                + "WHERE id_users=? OR published='true' "
                + "ORDER BY " + str;
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setInt(1, id_user);
        ResultSet rs = ps.executeQuery();
        ArrayList<String> col = new ArrayList<>();
        while (rs.next()) {
            col.add(rs.getString(1));
        }
        ps.close();
        return col;
    }

    /**
     * Returns true when a users row with the id exists.
     */
    public boolean userExists(int user_id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT * FROM users WHERE id=? LIMIT 1");
        ps.setInt(1, user_id);
        boolean result = ps.executeQuery().next();
        ps.close();
        logger.info("checking user existance: " + result);
        return result;
    }

    /**
     * Non-numeric text returns false instead of throwing.
     */
    public boolean userExists(String user_id) throws SQLException {
        int id = 0;
        try {
            id = Integer.valueOf(user_id);
            return userExists(id);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns true when an assignments row with the id exists.
     */
    public boolean assExists(int assId) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id FROM assignments WHERE id=? LIMIT 1");
        ps.setInt(1, assId);
        boolean result = ps.executeQuery().next();
        ps.close();
        logger.info("checking assignment existance: " + result);
        return result;
    }

    /**
     * groupUsers maps each group id to a JSONArray of single-entry objects holding a user id and a
     * visibility flag. Visible pairs are inserted and hidden ones deleted, as two batches. SQL
     * errors are logged, not thrown.
     */
    public synchronized void setUsersToAdminMassGroupVisibility(JSONObject groupUsers) {
        String insert = "INSERT INTO admin_groups_to_users (id_users,id_groups) VALUES (?,?)";
        String delete = "DELETE FROM admin_groups_to_users WHERE id_users=? AND id_groups=?";
        PreparedStatement ps1, ps2;
        try {
            ps1 = conn.prepareStatement(insert);
            ps2 = conn.prepareStatement(delete);
            for (Object group : groupUsers.keySet()) {
                JSONArray users = (JSONArray) groupUsers.get(group);
                for (int j = 0; j < users.size(); j++) {
                    String[] userIdElement = users.get(j).toString().split(":");
                    // Parses the text form of each element; for example, {"15":true} splits at ":"
                    // into {"15" and true}. substring(2, length-1) then gives 15, and dropping the
                    // last character gives true.
                    int id_users = Integer.valueOf(userIdElement[0].substring(2, userIdElement[0].length() - 1));
                    boolean visible = Boolean.valueOf(userIdElement[1].substring(0, userIdElement[1].length() - 1));
                    if (visible) {
                        ps1.setInt(1, id_users);
                        ps1.setString(2, group.toString());
                        ps1.addBatch();
                        logger.info("user " + id_users + " would't see group " + group);
                    } else {
                        ps2.setInt(1, id_users);
                        ps2.setString(2, group.toString());
                        ps2.addBatch();
                        logger.info("user " + id_users + " would see group " + group);
                    }
                }
            }
            // The inserts are committed before the deletes run, so a failure in the delete batch
            // leaves the inserts in place.
            conn.setAutoCommit(false);
            ps1.executeBatch();
            conn.commit();
            ps2.executeBatch();
            conn.commit();
            conn.setAutoCommit(true);
            ps1.clearBatch();
            ps2.clearBatch();
            ps1.close();
            ps2.close();
        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Returns every user with id, name, pass, login and type; other columns are not read.
     */
    public ArrayList<HashMap<Object, Object>> getAllUsersFullInfo() throws SQLException {
        PreparedStatement ps;
        ps = conn.prepareStatement("SELECT * FROM users");
        ResultSet rs = ps.executeQuery();
        HashMap<Object, Object> col;
        ArrayList<HashMap<Object, Object>> data = new ArrayList<>();
        while (rs.next()) {
            col = new HashMap<>();
            col.put("id", rs.getInt("id"));
            col.put("name", rs.getString("name"));
            col.put("pass", rs.getString("pass"));
            col.put("login", rs.getString("login"));
            col.put("type", rs.getString("type"));
            data.add(col);
        }
        return data;
    }

    /**
     * Keys of res are custom resource ids and values the published text to store, all sent as one
     * batch.
     */
    public synchronized void togglePublish(JSONObject res) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("UPDATE custom_resources SET published=? WHERE id=?");
        for (Object key : res.keySet()) {
            ps.setString(1, res.get(key).toString());
            ps.setObject(2, key);
            ps.addBatch();
        }
        conn.setAutoCommit(false);
        ps.executeBatch();
        conn.commit();
        conn.setAutoCommit(true);
        ps.clearBatch();
        ps.close();
    }

    /**
     * Returns the ids of every resources row.
     */
    public ArrayList<Integer> getAllSwfsIds() throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id FROM resources");
        ResultSet rs = ps.executeQuery();
        ArrayList<Integer> allSwfs = new ArrayList<>();
        while (rs.next()) {
            allSwfs.add(rs.getInt("id"));
        }
        ps.close();
        return allSwfs;
    }

    /**
     * True only when the custom resource exists with published 'true'.
     */
    public boolean isPublished(int res_id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT published FROM custom_resources WHERE id=? AND published='true'");
        ps.setInt(1, res_id);
        boolean published = ps.executeQuery().next();
        ps.close();
        return published;
    }

    /**
     * True when any assignment links the custom resource.
     */
    public boolean isInAssignment(int res_id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id_custom_resources FROM resources_to_assignments WHERE id_custom_resources=?");
        ps.setInt(1, res_id);
        boolean inAssignment = ps.executeQuery().next();
        ps.close();
        return inAssignment;
    }

    /**
     * Returns tree_update_date from the first system row, or 0 when the table is empty.
     */
    public long getTreeLastModifiedDate() throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT tree_update_date FROM system LIMIT 1");
        ResultSet rs = ps.executeQuery();
        long date = 0;
        if (rs.next()) {
            date = rs.getLong(1);
        }
        ps.close();
        return date;
    }

    /**
     * The UPDATE has no WHERE clause, so every row in system gets the value. Failures are logged,
     * not thrown.
     */
    public void setTreeLastModifiedDate(long date) {
        String sql = "UPDATE system SET tree_update_date=?";
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setLong(1, date);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            logger.info("не удалось установить дату изменения дерева");
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Returns type, surname, id and name in that order for an exact login and password match, or
     * null.
     */
    public String[] getUserInfo(String login, String pass) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT type,surname,id,name FROM users WHERE login=? AND pass=? LIMIT 1");
        ps.setString(1, login);
        ps.setString(2, pass);
        ResultSet rs = ps.executeQuery();
        String[] data = new String[4];
        if (rs.next()) {
            data[0] = rs.getString(1);
            data[1] = rs.getString(2);
            data[2] = rs.getString(3);
            data[3] = rs.getString(4);
            ps.close();
            return data;
        }
        ps.close();
        return null;
    }

    /**
     * Unlike getUserAssignments, only 'archived' assignments are returned, in arrange order.
     */
    public ArrayList<HashMap<String, String>> getArchievedAssignments(int id_users) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT * FROM assignments WHERE id_users=? AND state='archived' ORDER BY assignments_arrange");
        ps.setInt(1, id_users);
        ResultSet rs = ps.executeQuery();
        ArrayList<HashMap<String, String>> userAssignments = new ArrayList<>();
        while (rs.next()) {
            HashMap<String, String> eachAssignment = new HashMap<>();
            eachAssignment.put("state", rs.getString("state"));
            eachAssignment.put("assignments_arrange", rs.getString("assignments_arrange"));
            eachAssignment.put("id_users", rs.getString("id_users"));
            eachAssignment.put("comments", rs.getString("comments"));
            eachAssignment.put("delay_time", rs.getString("delay_time"));
            eachAssignment.put("time", rs.getString("time"));
            eachAssignment.put("type", rs.getString("type"));
            eachAssignment.put("id", rs.getString("id"));
            eachAssignment.put("name", rs.getString("name"));
            userAssignments.add(eachAssignment);
        }
        ps.close();
        return userAssignments;
    }

    /**
     * Maps each requested id to its answer count. Ids with "_" are looked up in custom_resources
     * and returned with a leading underscore, so the keys match the input strings; for example,
     * ["12","_4"] gives keys "12" and "_4".
     */
    public HashMap<String, Integer> getAssignmentAnswersCounts(ArrayList<String> ids) throws SQLException {
        ArrayList resourceIds = new ArrayList();
        ArrayList customResourceIds = new ArrayList();
        for (int i = 0; i < ids.size(); i++) {
            if (ids.get(i).contains("_")) {
                customResourceIds.add(ids.get(i).replace("_", ""));
            } else {
                resourceIds.add(ids.get(i));
            }
        }
        // A list prints as "[3, 7]", and the first brackets are swapped for parentheses to give
        // "(3, 7)". An empty list becomes "()".
        String sql = "SELECT id_resources AS id, answers_count FROM resources_info WHERE id_resources IN "
                + resourceIds.toString().replaceFirst("\\[", "(").replaceFirst("\\]", ")")
                + " UNION SELECT '_'||id, answers_count FROM custom_resources WHERE id IN "
                + customResourceIds.toString().replaceFirst("\\[", "(").replaceFirst("\\]", ")");
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        HashMap<String, Integer> map = new HashMap<>();
        while (rs.next()) {
            map.put(rs.getString("id"), rs.getInt("answers_count"));
        }
        ps.close();
        return map;
    }

    /**
     * Uses the SQLite JDBC driver's backup statement to copy the open database to the given file
     * path.
     */
    public void backupDb(String path) throws SQLException {
        Statement ps = conn.createStatement();
        ps.executeUpdate("backup to " + path);
        ps.close();
    }

    /**
     * Deletes a teacher's finished links whose end_time falls within the date range, then removes
     * deleted assignments that no longer have links. Dates come as dd/mm/yyyy and are reversed to
     * yyyy-mm-dd, the form stored in end_time, so BETWEEN compares them correctly.
     */
    public void clearJournal(int teacherId, String mode, String startDate, String endDate, String studentId, String groupId) throws SQLException {
        String where = "";
        startDate = reverseDateStr(startDate);
        endDate = reverseDateStr(endDate);

        // "student" filters by student and group, and "group" by group; any other mode adds no
        // extra filter. setJournalFilter binds the values in the same order.
        if (mode.equals("student")) {
            where = " AND assignments_to_users.id_users = ?"
                    + " AND assignments_to_users.id_groups = ?";
        }
        if (mode.equals("group")) {
            where = " AND assignments_to_users.id_groups = ?";
        }
        // The subquery uses the outer row's columns, so each link is checked against its own
        // author, status, filters and date.
        String sql = "DELETE FROM assignments_to_users WHERE assignments_to_users.id_assignments "
                + "IN ( SELECT assignments_to_users.id_assignments "
                + " FROM assignments WHERE assignments_to_users.id_assignments = assignments.id "
                + "AND assignments.id_users=?"
                + " AND assignments_to_users.assignment_status='finished' " + where
                + " AND ( assignments_to_users.end_time BETWEEN ? AND ? ) "
                + ")";
        PreparedStatement ps = conn.prepareStatement(sql);
        setJournalFilter(ps, teacherId, mode, startDate, endDate, studentId, groupId);
        int res = ps.executeUpdate();
        logger.info(res + " assignments to users deleted");
        ps.close();
        ps = null;
        // Runs after the links are gone, so soft-deleted assignments whose last links were just
        // removed are dropped as well.
        clearDeletedAssignments();
    }

    /**
     * Deletes assignments marked 'deleted' that no link row refers to any more.
     */
    private void clearDeletedAssignments() throws SQLException {
        String sql = "DELETE FROM assignments WHERE assignments.id NOT IN "
                + "( SELECT assignments_to_users.id_assignments "
                + "FROM assignments_to_users ) "
                + " AND assignments.state = 'deleted'";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.executeUpdate();
        ps.close();
        ps = null;
    }

    /**
     * Reverses "/"-separated parts and joins them with "-"; for example, a/b/c becomes c-b-a. Text
     * without "/" is returned unchanged.
     */
    private String reverseDateStr(String date) {
        String[] split = date.split("/");
        StringBuilder sb = new StringBuilder();
        for (int i = split.length - 1; i >= 0; i--) {
            sb.append(split[i]);
            if (i != 0) {
                sb.append("-");
            }
        }
        return sb.toString();
    }

    /** Sets the parameters of the journal filter that clearJournal and getDeletedJournalInfo build, in their order. */
    private void setJournalFilter(PreparedStatement ps, int teacherId, String mode, String startDate, String endDate, String studentId, String groupId) throws SQLException {
        int i = 1;
        ps.setInt(i++, teacherId);
        if (mode.equals("student")) {
            ps.setString(i++, studentId);
        }
        if (mode.equals("student") || mode.equals("group")) {
            ps.setString(i++, groupId);
        }
        ps.setString(i++, startDate);
        ps.setString(i, endDate);
    }

    /**
     * Reads the same rows that clearJournal would delete with the same filter. For each row it
     * also runs queries for the group name, the progress percent and the student's name string.
     */
    public ArrayList<HashMap<String, String>> getDeletedJournalInfo(int teacherId, String mode, String startDate, String endDate, String studentId, String groupId, String sort, String direction) throws SQLException {
        String where = "";
        startDate = reverseDateStr(startDate);
        endDate = reverseDateStr(endDate);
        // ORDER BY takes no parameters: only the columns read below and ASC/DESC are kept
        if (sort == null || !sort.matches("id|id_users|id_assignments|id_groups|end_time|end_name|end_type")) {
            sort = "end_time";
        }
        direction = "DESC".equalsIgnoreCase(direction) ? "DESC" : "ASC";

        if (mode.equals("student")) {
            where = " AND assignments_to_users.id_users = ?"
                    + " AND assignments_to_users.id_groups = ?";
        }
        if (mode.equals("group")) {
            where = " AND assignments_to_users.id_groups = ?";
        }
        // ORDER BY names the table column, not the dd/mm/yyyy alias, so end_time sorts by the
        // stored date.
        String sql = "SELECT end_name,end_type,id_groups,strftime('%d/%m/%Y',end_time) as end_time,id,id_users,id_assignments FROM assignments_to_users WHERE assignments_to_users.id_assignments "
                + "IN ( SELECT assignments_to_users.id_assignments "
                + " FROM assignments WHERE assignments_to_users.id_assignments = assignments.id "
                + "AND assignments.id_users=?"
                + " AND assignments_to_users.assignment_status='finished' " + where
                + " AND ( assignments_to_users.end_time BETWEEN ? AND ? ) "
                + ") "
                + " ORDER BY assignments_to_users." + sort + " " + direction;
        PreparedStatement ps = conn.prepareStatement(sql);
        setJournalFilter(ps, teacherId, mode, startDate, endDate, studentId, groupId);
        ResultSet rs = ps.executeQuery();
        ArrayList<HashMap<String, String>> array = new ArrayList<>();
        while (rs.next()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("end_name", rs.getString("end_name"));
            map.put("end_type", rs.getString("end_type"));
            map.put("end_time", rs.getString("end_time"));
            map.put("group_name", getOneCellValue("group_name", "groups", rs.getInt("id_groups")).toString());
            map.put("id", rs.getString("id"));
            // The percent is computed from this link's journal texts and the assignment's answer
            // total, as in countAssignmentProgressPercent.
            map.put("percent", String.valueOf(countAssignmentProgressPercent(getJournalArray(rs.getInt("id")), rs.getInt("id_assignments"), rs.getInt("id"))));
            map.put("user_data", getUserDataString(rs.getString("id_users")));
            array.add(map);
        }
        ps.close();
        return array;
    }

    /**
     * Returns the ids of every custom_resources row and logs them.
     */
    public ArrayList<Integer> getAllCustomResourcesIds() throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id FROM custom_resources");
        ResultSet rs = ps.executeQuery();
        ArrayList<Integer> ids = new ArrayList<>();
        while (rs.next()) {
            ids.add(rs.getInt("id"));
        }
        ps.close();
        logger.info("TO del: " + ids);
        return ids;
    }

    /**
     * Deletes all the given ids as one batch under a single commit.
     */
    public void deleteLostSharedCustomResources(ArrayList<Integer> ids) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("DELETE FROM custom_resources WHERE id=?");
        conn.setAutoCommit(false);
        for (int i = 0; i < ids.size(); i++) {
            ps.setInt(1, ids.get(i));
            ps.addBatch();
        }
        ps.executeBatch();
        conn.commit();
        conn.setAutoCommit(true);
        ps.close();
    }

    /**
     * Returns false when the row is absent or the query fails.
     */
    public boolean isCustomResourceExists(int id) {
        String sql = "SELECT * FROM custom_resources WHERE id=?";
        PreparedStatement ps = null;
        boolean contains = false;
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, id);
            contains = ps.executeQuery().next();
            ps.close();
        } catch (SQLException ex) {
            logger.info(ex);
        }
        return contains;
    }

    /**
     * Lists each distinct teacher who authored an assignment the student finished. Errors are
     * logged and give whatever was read so far.
     */
    public List<Map<String, String>> getStudentTeachersWithAssignments(int id_users) {
        String sql = "select distinct users.id, users.name, users.surname, users.patronymic from users "
                + "join assignments on users.id = assignments.id_users "
                + "join assignments_to_users on assignments_to_users.id_assignments = assignments.id "
                + "where assignments_to_users.id_users = ? and assignments_to_users.assignment_status = 'finished'";
        PreparedStatement ps = null;
        List<Map<String, String>> data = new ArrayList<>();
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, id_users);
            ResultSet rs = ps.executeQuery();
            Map<String, String> map;
            while (rs.next()) {
                map = new HashMap<>();
                map.put("id", rs.getString("id"));
                map.put("name", rs.getString("name"));
                map.put("surname", rs.getString("surname"));
                map.put("patronymic", rs.getString("patronymic"));
                data.add(map);
            }
            ps.close();
        } catch (SQLException ex) {
            logger.info(ex);
        }
        return data;
    }

    /**
     * Returns true when any product name matches either LIKE pattern. An SQL error gives false.
     */
    public boolean hasEGE() {
        String sql = "SELECT product FROM products WHERE product LIKE '%ЕГЭ%' OR product LIKE '%ГИА%'";
        boolean hasEGE = false;
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            hasEGE = ps.executeQuery().next();
            ps.close();
        } catch (SQLException ex) {
            logger.info(ex);
        }
        return hasEGE;
    }

    /**
     * Returns every resources_info row, with answers_count stored under the key answers.
     */
    public ArrayList<Map<String, Object>> getResourcesInfo() throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT * FROM resources_info");
        ResultSet rs = ps.executeQuery();
        Map<String, Object> map;
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        while (rs.next()) {
            map = new HashMap<>();
            map.put("id_resources", rs.getString("id_resources"));
            map.put("chapter", rs.getString("chapter"));
            map.put("theme", rs.getString("theme"));
            map.put("grade", rs.getString("grade"));
            map.put("subject", rs.getString("subject"));
            map.put("lesson", rs.getString("lesson"));
            map.put("filename", rs.getString("filename"));
            map.put("answers", rs.getString("answers_count"));
            map.put("theme_arrange", rs.getString("theme_arrange"));
            map.put("lesson_arrange", rs.getString("lesson_arrange"));
            list.add(map);
        }
        return list;
    }

    /**
     * Maps the filenames column to keyword; rows with the same filenames value overwrite earlier
     * ones.
     */
    public HashMap<String, String> getResourcesKeywords() throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT * FROM keywords");
        ResultSet rs = ps.executeQuery();
        HashMap<String, String> keys = new HashMap<>();
        while (rs.next()) {
            keys.put(rs.getString("filenames"), rs.getString("keyword"));
        }
        ps.close();
        return keys;
    }

    /**
     * Maps filename to resource id; with duplicate filenames, the id read last wins.
     */
    public HashMap<String, Integer> getIdsAndFilenames() throws SQLException {
        String sql = "SELECT id, filename FROM resources";
        Statement statement = conn.createStatement();
        ResultSet rs = statement.executeQuery(sql);
        HashMap<String, Integer> ids = new HashMap<>();
        while (rs.next()) {
            ids.put(rs.getString("filename"), rs.getInt("id"));
        }
        statement.close();
        return ids;
    }

    /**
     * Same mapping as getIdsAndFilenames, built through a PreparedStatement.
     */
    public HashMap<String, Integer> getSwfsIds() throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT filename,id FROM resources");
        ResultSet rs = ps.executeQuery();
        HashMap<String, Integer> ids = new HashMap<>();
        while (rs.next()) {
            ids.put(rs.getString("filename"), rs.getInt("id"));
        }
        ps.close();
        return ids;
    }

    /**
     * Maps filename to id_resources for the resources_info rows of one chapter.
     */
    public HashMap<String, Integer> getSwfsIds(String chapter) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id_resources,filename FROM resources_info WHERE chapter=?");
        ps.setString(1, chapter);
        ResultSet rs = ps.executeQuery();
        HashMap<String, Integer> ids = new HashMap<>();
        while (rs.next()) {
            ids.put(rs.getString("filename"), rs.getInt("id_resources"));
        }
        ps.close();
        return ids;
    }

    public void deleteDiscInfo(String disc) throws SQLException {
        // Removes every resources_info row of the chapter, which holds the hash given to
        // insertResourceInfo.
        PreparedStatement ps = conn.prepareStatement("DELETE FROM resources_info WHERE chapter=?");
        ps.setString(1, disc);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Removes the keyword links of every resource whose hash matches; the square brackets are
     * SQLite's quoted-identifier form. Errors are logged through java.util.logging.
     */
    public void deleteKeywordsBinding(String hash) {
        String sql = "DELETE FROM keywords_to_resources WHERE keywords_to_resources.[id_resources] IN ("
                + "  SELECT resources.id FROM resources WHERE resources.hash = ? )";
        PreparedStatement ps;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, hash);
            ps.executeUpdate();
            ps.close();
            ps = null;
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger(DbManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the data blob, or null when the id is unknown.
     */
    public byte[] getSwf(int id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT data FROM resources WHERE id=?");
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            return rs.getBytes("data");
        } else {
            return null;
        }
    }

    /**
     * New rows start as 'installing', and the hash is stored in the chapter column. SQL errors are
     * logged through java.util.logging rather than thrown.
     */
    public void insertResourceInfo(String theme, String grade, String subject, String lesson, int id, String hash, int answers_count, String filename, String theme_arrange, String lesson_arrange) {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement("INSERT INTO resources_info (theme,grade,subject,lesson,id_resources,chapter,answers_count,filename,active,theme_arrange,"
                    + "lesson_arrange) VALUES (?,?,?,?,?,?,?,?,?,?,?)");
            ps.setString(1, theme);
            ps.setString(2, grade);
            ps.setString(3, subject);
            ps.setString(4, lesson);
            ps.setInt(5, id);
            ps.setString(6, hash);
            ps.setInt(7, answers_count);
            ps.setString(8, filename);
            ps.setString(9, "installing");
            ps.setString(10, theme_arrange);
            ps.setString(11, lesson_arrange);
            ps.executeUpdate();
            ps = null;
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger(DbManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Stores the bytes in the data column and returns MAX(id) as the new row's id. data must be a
     * byte array or the cast throws a ClassCastException.
     */
    public int insertResource(Object data, String filename) throws SQLException {
        byte[] idata = null;
        int id = -1;
        String sql;
        PreparedStatement ps;
        idata = (byte[]) data;
        sql = "INSERT INTO resources (data,filename) values (?,?)";
        ps = conn.prepareStatement(sql);
        ps.setBytes(1, idata);
        ps.setString(2, filename);
        if (ps.executeUpdate() > 0) {
        }
        ps.close();
        PreparedStatement ps2 = conn.prepareStatement("SELECT MAX(id) FROM resources");
        ResultSet rs = ps2.executeQuery();
        if (rs.next()) {
            id = rs.getInt(1);
        }
        return id;
    }

    /**
     * Inserts the resources row first, because its id is part of the folder <bin>/bin/<hash>/<id>/
     * where the bytes are written. This is the layout getPath builds relative to bin. File errors
     * are logged and the id is still returned.
     */
    public int insertResource(Object data, String bin, String filename, String hash) throws SQLException {
        byte[] idata = null;
        int id = -1;
        String sql;
        PreparedStatement ps;
        idata = (byte[]) data;
        sql = "INSERT INTO resources (filename,hash) values (?,?)";
        ps = conn.prepareStatement(sql);
        ps.setString(1, filename);
        ps.setString(2, hash);
        if (ps.executeUpdate() > 0) {
        }
        ps.close();
        PreparedStatement ps2 = conn.prepareStatement("SELECT MAX(id) FROM resources");
        ResultSet rs = ps2.executeQuery();
        if (rs.next()) {
            id = rs.getInt(1);
        }
        File dir = new File(bin + File.separator + "bin" + File.separator + hash + File.separator + id);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File f = new File(dir, filename);
        try {
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(idata);
            idata = null;
            fos.close();
            fos = null;
        } catch (FileNotFoundException ex) {
            java.util.logging.Logger.getLogger(DbManager.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(DbManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        return id;
    }

    /**
     * Returns the thumb bytes of the resource, or null.
     */
    public byte[] getThumb(int resId) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT thumb FROM thumbs WHERE id_resources=?");
        ps.setInt(1, resId);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            return rs.getBytes("thumb");
        } else {
            return null;
        }
    }

    /**
     * Writes the thumbnail into the resource's folder <bin>/bin/<hash>/<id>/ as the filename with
     * ".t" added, creating the folder when needed. Errors are logged.
     */
    public void insertThumb(Object data, String bin, String hash, String filename, int id) throws SQLException {
        byte[] idata = (byte[]) data;
        File dir = new File(bin + File.separator + "bin" + File.separator + hash + File.separator + id);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File f = new File(dir, filename + ".t");
        try {
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(idata);
            fos.close();
            fos = null;
        } catch (FileNotFoundException ex) {
            java.util.logging.Logger.getLogger(DbManager.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(DbManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Stores the new hash and writes the bytes under <bin>/bin/<newhash>/<id>/filename. The folder
     * under any earlier hash is not touched.
     */
    public void updateResource(Object o, String bin, String filename, String hash, int id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("UPDATE resources SET hash=? WHERE id=?");
        byte[] idata = (byte[]) o;
        ps.setString(1, hash);
        ps.setInt(2, id);
        ps.executeUpdate();
        ps.close();
        ps = null;
        //save file into bin/<hash>/<id>/
        File dir = new File(bin + File.separator + "bin" + File.separator + hash + File.separator + id + File.separator);
        File f = new File(bin + File.separator + "bin" + File.separator + hash + File.separator + id + File.separator + filename);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(idata);
            idata = null;
            fos.close();
            fos = null;
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(DbManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the id of an exact keyword match, or -1.
     */
    public int getKeywordId(String keyword) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT id FROM keywords WHERE keyword=?");
        ps.setString(1, keyword);
        ResultSet rs = ps.executeQuery();
        int id = -1;
        if (rs.next()) {
            id = rs.getInt("id");
        }
        ps.close();
        return id;
    }

    /**
     * Inserts the keyword and returns MAX(id) of keywords as its id. No check for an existing
     * keyword is made here.
     */
    public int setKeyword(String keyword) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("INSERT INTO keywords (keyword) VALUES (?)");
        ps.setString(1, keyword);
        ps.executeUpdate();
        ResultSet rs = conn.prepareStatement("SELECT MAX(id) FROM keywords").executeQuery();
        int id = -1;
        if (rs.next()) {
            id = rs.getInt(1);
        }
        ps.close();
        return id;
    }

    /**
     * Links each keyword to the resource in one batch, skipping pairs that already exist.
     */
    public void setKeywordsToResource(ArrayList<Integer> keywordIds, int id_res) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("INSERT INTO keywords_to_resources (id_resources,id_keywords) VALUES (?,?)");
        for (int i = 0; i < keywordIds.size(); i++) {
            // A lookup error makes isKeywordAlreadySetToResource report true, so that pair is left
            // out rather than inserted.
            if (!isKeywordAlreadySetToResource(keywordIds.get(i), id_res)) {
                ps.setInt(1, id_res);
                ps.setInt(2, keywordIds.get(i));
                ps.addBatch();
            }
        }
        ps.executeBatch();
        ps.clearBatch();
        ps.close();
        ps = null;
    }

    /**
     * Returns true when the pair already exists, and also when the query fails.
     */
    public boolean isKeywordAlreadySetToResource(int id_keyword, int id_resource) {
        String sql = "SELECT id FROM keywords_to_resources WHERE id_keywords=? AND id_resources=?";
        boolean b = false;
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, id_keyword);
            ps.setInt(2, id_resource);
            b = ps.executeQuery().next();
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger(DbManager.class.getName()).log(Level.SEVERE, null, ex);
            b = true;
        }
        return b;
    }

    /**
     * Looks up the product by name, then inserts it with the status bytes when it is missing or
     * replaces its status when it exists.
     */
    public void setProductStatus(String product, byte[] status) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT product,id FROM products WHERE product=?");
        ps.setString(1, product);
        ResultSet rs = ps.executeQuery();
        int productId = -1;
        if (rs.next()) {
            productId = rs.getInt("id");
        }
        ps.close();
        if (productId == -1) {
            ps = conn.prepareStatement("INSERT INTO products (product,status) VALUES (?,?)");
            ps.setString(1, product);
            ps.setBytes(2, status);
            ps.executeUpdate();
        } else {
            ps = conn.prepareStatement("UPDATE products SET status=? WHERE id=?");
            ps.setBytes(1, status);
            ps.setInt(2, productId);
            ps.executeUpdate();
        }
        ps.close();
    }

}
