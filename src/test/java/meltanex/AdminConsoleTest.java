/*
 * Drives the admin console's request protocol against a server started by ServerFixture. Each test
 * opens a TestClient, sends key/value request arrays and reads the reply on whichever stream the
 * server uses for that request: a serialized object, an int, a boolean or a JSON string. It then
 * checks the answers, the About-tab count labels and the database rows through the fixture's sql
 * and query helpers. Requests that get no reply are followed by a request that does. The answer to
 * that request both reads the change back and shows the earlier request was handled.
 */
package meltanex;

import static meltanex.ServerFixture.addGroup;
import static meltanex.ServerFixture.addUser;
import static meltanex.ServerFixture.query;
import static meltanex.ServerFixture.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JLabel;

import org.json.simple.JSONValue;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Admin console (JOBS.md 21-23): login over checkServerLogin, users, groups, visibility, default subjects. */
class AdminConsoleTest {
    /**
     * Form returned by the fixture; its About-tab labels are read back by reflection.
     */
    private MultiServerForm form;

    @BeforeEach
    void setUp() throws Exception {
        form = ServerFixture.start();
    }

    /** The console: checkServerLogin as the seeded admin, the object streams opened. */
    private static TestClient admin() throws IOException {
        // Any answer other than exactly {"checkServerLogin_ans":1} fails the calling test here;
        // the client is returned open and the caller closes it with try-with-resources.
        TestClient c = new TestClient();
        assertEquals("{\"checkServerLogin_ans\":1}", c.adminLogin("admin", "admin"));
        return c;
    }

    /**
     * Reads the reply through the object stream; integer, bool and utfJson read the data stream
     * instead, and each request must use the helper that matches how the server answers it, or the
     * streams fall out of step.
     */
    private static Object obj(TestClient c, Object... request) throws Exception {
        c.send(request);
        return c.objIn.readObject();
    }

    private static int integer(TestClient c, Object... request) throws IOException {
        c.send(request);
        return c.in.readInt();
    }

    private static boolean bool(TestClient c, Object... request) throws IOException {
        c.send(request);
        return c.in.readBoolean();
    }

    /**
     * The reply is a JSON object sent with writeUTF; json-simple parses JSON integers as Long,
     * which is why ids compare against 1L.
     */
    private static Object utfJson(TestClient c, String key, Object... request) throws IOException {
        c.send(request);
        return ((Map<?, ?>) JSONValue.parse(c.in.readUTF())).get(key);
    }

    /** The About tab's labels, built by the form's own builder (the Objenesis-made form has none). */
    private static void aboutPanel(MultiServerForm form) throws Exception {
        // getDeclaredMethod with setAccessible reaches the builder whatever its access level, so
        // the count labels exist before a test reads them.
        Method m = MultiServerForm.class.getDeclaredMethod("createAboutPanel");
        m.setAccessible(true);
        m.invoke(form);
    }

    /**
     * Fetches the form field by name through the fixture; a field that is not a JLabel throws
     * ClassCastException.
     */
    private static String label(MultiServerForm form, String field) throws Exception {
        return ((JLabel) ServerFixture.get(form, field)).getText();
    }

    /**
     * Picks one column from a Vector of row Vectors, for example index 0 for group ids, 1 for
     * names, and 3 for user ids in getGroupUsers rows.
     */
    private static List<Object> ids(Object vectors, int index) {
        List<Object> ids = new ArrayList<>();
        for (Object row : (Vector<?>) vectors) {
            ids.add(((Vector<?>) row).get(index));
        }
        return ids;
    }

    @Test
    void adminLogsInAndReadsSettings() throws Exception {
        try (TestClient c = admin()) {
            assertEquals(1L, utfJson(c, "getAdminId_ans", "request", "getAdminId"));
            // A correct old password answers 1 and a wrong one answers -1.
            assertEquals(1, integer(c, "request", "checkAdminPass", "oldPass", "admin"));
            assertEquals(-1, integer(c, "request", "checkAdminPass", "oldPass", "wrong"));
            c.send("request", "getServerType");
            assertEquals("V1", c.in.readUTF());
            // setOneCellValueById sends no answer; the getOneCellValue that follows reads the new
            // surname back for the seeded admin, id 1.
            c.send("request", "setOneCellValueById", "table", "users", "column", "surname", "newValue", "Петров", "id", 1);
            assertEquals("Петров", utfJson(c, "getOneCellValue_ans", "request", "getOneCellValue", "col", "surname", "table", "users", "id", 1));
            assertTrue(bool(c, "request", "isAuthorised", "id", 1));
            assertFalse(bool(c, "request", "isAuthorised", "id", 99));
            assertEquals(Boolean.TRUE, obj(c, "request", "checkLoginPassExists", "login", "admin", "pass", "admin"));
        }
    }

    @Test
    void refusedConsoleLogins() throws Exception {
        addUser("s1", "student");
        // first keeps a console logged in while c tries; a student's login and a wrong password
        // are both answered -1.
        try (TestClient first = admin(); TestClient c = new TestClient()) {
            assertEquals("{\"checkServerLogin_ans\":-1}", c.adminLogin("s1", "pw"));
            assertEquals("{\"checkServerLogin_ans\":-1}", c.adminLogin("admin", "wrong"));
            // With the first console still open, the correct admin login answers 0 instead of 1.
            assertEquals("{\"checkServerLogin_ans\":0}", c.adminLogin("admin", "admin"));
            // the refused connection still answers plain requests
            assertEquals(-1, integer(c, "request", "checkAdminPass", "oldPass", "x"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void usersAreManaged() throws Exception {
        // Limits of 3 teachers and 10 students; the About labels show the current count over these
        // limits.
        ServerFixture.setUserLimits(3, 10);
        aboutPanel(form);
        // sql's return value is compared with getAllSwfsIds below, so here it is the new resource
        // row's id.
        int res = sql("INSERT INTO resources (filename, hash) VALUES ('a.swf', 'h')");
        try (TestClient c = admin()) {
            int id = integer(c, "request", "addNewUser", "userLogin", "ivan", "userPass", "p1", "userName", "Иван",
                    "userSurname", "Иванов", "userPatronymic", "Иванович", "userType", "student");
            // getOneUser returns the row as an Object array in the order id, login, password,
            // name, surname, patronymic, type.
            assertArrayEquals(new Object[] {id, "ivan", "p1", "Иван", "Иванов", "Иванович", "student"},
                    (Object[]) obj(c, "request", "getOneUser", "id", id));
            // the About tab was recounted after the answer, before the next request is read
            assertEquals("учеников: 1 / 10", label(form, "currentStudentsCountLab"));
            c.send("request", "updateUser", "id", id, "userLogin", "ivan2", "userPass", "p2", "userName", "Иван",
                    "userSurname", "Сидоров", "userPatronymic", "", "userType", "teacher");
            // This round trip also ensures the reply-less updateUser was handled before the labels
            // are read.
            assertEquals(Boolean.TRUE, obj(c, "request", "checkLoginPassExists", "login", "ivan2", "pass", "p2"));
            assertEquals(Boolean.FALSE, obj(c, "request", "checkLoginPassExists", "login", "ivan", "pass", "p1"));
            // After ivan became a teacher the student count drops to 0.
            assertEquals("учеников: 0 / 10", label(form, "currentStudentsCountLab"));
            c.send("request", "changeUserType", "newType", "student", "id", id);
            // The student count answer also orders this check after changeUserType; the teacher
            // label reads 0 because the user is back to student.
            assertEquals(1, integer(c, "request", "checkUsedUsersOfType", "usersType", "student"));
            assertEquals("учителей: 0 / 3", label(form, "currentTeachersCountLab"));
            assertEquals("учеников: 1 / 10", label(form, "currentStudentsCountLab"));
            assertEquals(3, integer(c, "request", "getMaxUserTypeCount", "usersType", "teacher"));
            assertEquals(10, integer(c, "request", "getMaxUserTypeCount", "usersType", "student"));
            List<HashMap<Object, Object>> all = (List<HashMap<Object, Object>>) obj(c, "request", "getAllUsersFullInfo");
            // The seeded admin and ivan2, with ivan2 second.
            assertEquals(2, all.size());
            assertEquals("student", all.get(1).get("type"));
            assertEquals("ivan2", all.get(1).get("login"));
            assertEquals(List.of(res), obj(c, "request", "getAllSwfsIds"));
        }
    }

    @Test
    void deletingALoggedInStudentDropsHimAndHisData() throws Exception {
        aboutPanel(form);
        // A logged-in student gets rows in every table that deleteUser must clear. A second
        // student in the same group and shared assignment gets rows that must survive.
        int teacher = addUser("t1", "teacher");
        int student = addUser("s1", "student");
        int other = addUser("s2", "student");
        int group = addGroup("7Б", teacher, student, other);
        sql("INSERT INTO admin_groups_to_users (id_users, id_groups) VALUES (?, ?)", student, group);
        int ass = sql("INSERT INTO assignments (id_users, name, state) VALUES (?, 'своё', 'pending')", student);
        sql("INSERT INTO resources_to_assignments (id_assignments, id_resources) VALUES (?, 1)", ass);
        int shared = sql("INSERT INTO assignments (id_users, name, state) VALUES (?, 'общее', 'pending')", teacher);
        for (int user : new int[] {student, other}) {
            int atu = sql("INSERT INTO assignments_to_users (id_users, id_assignments, id_groups, assignment_status) VALUES (?, ?, ?, 'pending')", user, shared, group);
            sql("INSERT INTO journal (id_assignments_to_users, array) VALUES (?, '1')", atu);
            sql("INSERT INTO variants (id_users_teacher, id_users_student, id_groups, variant) VALUES (?, ?, ?, 2)", teacher, user, group);
        }
        // The custom resource keeps its files in a folder named after its id under "custom",
        // relative to the working directory; deletion must remove it.
        int custom = sql("INSERT INTO custom_resources (id_users, published) VALUES (?, 'false')", student);
        File folder = new File("custom" + File.separator + custom);
        folder.mkdirs();
        Files.write(new File(folder, "data.xml").toPath(), new byte[] {1});

        try (TestClient s = new TestClient(); TestClient c = admin()) {
            // The student is online, so the deletion must also reach his socket.
            assertEquals("approved", s.login("s1", "student").get("answer"));
            c.send("request", "deleteUser", "id", student);
            // After the message, the server closes the student's connection, and reading frames
            // until an IOException proves it.
            assertEquals("Вас удалили", s.readFrame().text());
            assertThrows(IOException.class, () -> {
                while (true) {
                    s.readFrame();
                }
            });
            assertFalse(bool(c, "request", "isAuthorised", "id", student));
        }
        for (String rows : new String[] {"users WHERE id=?", "users_to_groups WHERE id_users=?", "admin_groups_to_users WHERE id_users=?",
                "assignments WHERE id_users=?", "assignments_to_users WHERE id_users=?", "custom_resources WHERE id_users=?",
                "variants WHERE id_users_student=?"}) {
            assertEquals(0, query("SELECT COUNT(*) FROM " + rows, student), rows);
        }
        // the other student keeps his rows
        assertEquals(1, query("SELECT COUNT(*) FROM users_to_groups WHERE id_users=?", other));
        assertEquals(1, query("SELECT COUNT(*) FROM variants WHERE id_users_student=?", other));
        // Two journal rows were made, one per student's link to the shared assignment; only the
        // other student's is left.
        assertEquals(1, query("SELECT COUNT(*) FROM journal"));
        // The deleted student's own assignment takes its resource link with it.
        assertEquals(0, query("SELECT COUNT(*) FROM resources_to_assignments"));
        assertFalse(folder.exists());
    }

    @Test
    void groupsAndMembership() throws Exception {
        aboutPanel(form);
        int teacher = addUser("t1", "teacher");
        int s1 = addUser("s1", "student");
        int s2 = addUser("s2", "student");
        // A group of another teacher, which must not show up in this teacher's group list.
        int foreign = addGroup("чужая", addUser("t2", "teacher"));
        try (TestClient c = admin()) {
            // group_type carries the owning teacher's id; the answer is the new group's id.
            int g = integer(c, "request", "createNewGroup", "group_name", "5А", "group_type", teacher);
            assertEquals(g, integer(c, "request", "checkGroupExistanceByName", "groupName", "5А"));
            assertEquals(-1, integer(c, "request", "checkGroupExistanceByName", "groupName", "нет"));
            c.send("request", "changeGroupName", "newName", "5Б", "id", g);
            int common = integer(c, "request", "getTeachersGroupId");
            // getTeachersGroupId returns the group whose name matches the one in this query.
            assertEquals(query("SELECT id FROM groups WHERE group_name='Учителя'"), common);
            Object all = obj(c, "request", "getAllGroups", "id", teacher);
            // The teacher sees the common teachers' group first and then his new group, but never
            // the foreign one.
            assertEquals(List.of(common, g), ids(all, 0));
            assertEquals("5Б", ids(all, 1).get(1));
            assertFalse(ids(all, 0).contains(foreign));
            // Among the teacher's own memberships only the new group is listed.
            assertEquals(List.of(g), ids(obj(c, "request", "getOneUserGroups", "userId", teacher), 0));

            c.send("request", "addUserToGroup", "userId", s1, "groupId", g);
            c.send("request", "addUserToGroup", "userId", s2, "groupId", g);
            c.send("request", "addUserToGroup", "userId", 999, "groupId", g); // no such user: ignored
            c.send("request", "addUserToGroup", "userId", s2, "groupId", common);
            // Column 3 of getGroupUsers rows is the user id; the unknown user 999 is not among
            // them.
            assertEquals(List.of(s1, s2), ids(obj(c, "request", "getGroupUsers", "id", g), 3));
            Vector<?> full = (Vector<?>) ((Vector<?>) obj(c, "request", "getGroupUsersFullInfo", "id", g)).get(0);
            // Full info rows are ordered name, surname, patronymic, id, login, password, type, as
            // the fixture's addUser fills them.
            assertEquals(List.of("Имя s1", "Фамилия s1", "Отчество", s1, "s1", "pw", "student"), full);
            // Membership answers a positive value, and -1 when the user is not in the group.
            assertTrue(integer(c, "request", "checkUserInGroup", "userId", s1, "groupId", g) > 0);
            assertEquals(-1, integer(c, "request", "checkUserInGroup", "userId", s1, "groupId", common));
            // s2 is also in the common group, while s1 is only in g.
            assertTrue(bool(c, "request", "checkUserInOtherGroups", "userId", s2));
            assertFalse(bool(c, "request", "checkUserInOtherGroups", "userId", s1));
            // g holds s1, who is in no other group, and the answer is true; the common group holds
            // only s2, who is also in g, and the answer is false.
            assertTrue(bool(c, "request", "checkGroupForFreeUsers", "groupId", g));
            assertFalse(bool(c, "request", "checkGroupForFreeUsers", "groupId", common));
            // With admin id 1, s2 (in the common group and g) answers true and s1 (only in g)
            // answers false.
            assertTrue(bool(c, "request", "checkUserInAdminGroups", "userId", s2, "adminId", 1));
            assertFalse(bool(c, "request", "checkUserInAdminGroups", "userId", s1, "adminId", 1));

            // Moves s1 from g to the common group, which then lists s1 before s2.
            c.send("request", "changeUserGroup", "userId", s1, "newGroupId", common, "oldGroupId", g);
            assertEquals(List.of(s1, s2), ids(obj(c, "request", "getGroupUsers", "id", common), 3));
            c.send("request", "removeUserFromGroup", "userId", s2, "groupId", common);
            assertEquals(List.of(s1), ids(obj(c, "request", "getGroupUsers", "id", common), 3));
            c.send("request", "deleteUserFromGroups", "userId", s1);
            assertEquals(List.of(), ids(obj(c, "request", "getGroupUsers", "id", common), 3));

            // deleteGroup: the server asks for the users to delete with the group
            c.send("request", "deleteGroup", "groupId", g);
            assertEquals(Boolean.TRUE, c.objIn.readObject());
            c.objOut.writeObject(new ArrayList<>(List.of(s2)));
            c.objOut.flush();
            // This round trip shows the group is gone and orders the database checks after the
            // deletion; s2 was deleted with it, while s1 was not in the list and survives.
            assertEquals(-1, integer(c, "request", "checkGroupExistanceByName", "groupName", "5Б"));
        }
        assertEquals(0, query("SELECT COUNT(*) FROM users_to_groups"));
        assertNull(query("SELECT id FROM users WHERE id=?", s2));
        assertEquals(s1, query("SELECT id FROM users WHERE id=?", s1));
    }

    @Test
    @SuppressWarnings("unchecked")
    void adminGroupsVisibleToTeachers() throws Exception {
        int teacher = addUser("t1", "teacher");
        int t2 = addUser("t2", "teacher");
        int student = addUser("s1", "student");
        // Groups owned by the admin, id 1: 9А holds the student, 9Б no one, and "свой" belongs to
        // the teacher.
        int g1 = addGroup("9А", 1, student);
        int g2 = addGroup("9Б", 1);
        int own = addGroup("свой", teacher);
        try (TestClient c = admin()) {
            Vector<?> groups = (Vector<?>) obj(c, "request", "getVisibleAdminGroupsForUser", "userId", teacher);
            // Each row is id, name, owner id, visible; only admin-owned groups are listed, and all
            // start hidden.
            assertEquals(List.of(List.of(g1, "9А", 1, false), List.of(g2, "9Б", 1, false)), groups);
            c.send("request", "setUserAdminGroupVisibility", "userId", teacher, "groupId", g1, "checked", true);
            assertTrue(bool(c, "request", "isGroupsVisibleForUser", "userId", teacher, "groupId", g1));
            c.send("request", "setUserAdminGroupVisibility", "userId", teacher, "groupId", g1, "checked", false);
            assertFalse(bool(c, "request", "isGroupsVisibleForUser", "userId", teacher, "groupId", g1));
            // the console's mass form: {groupId: [{userId: visible}, ...]}
            c.send("request", "setUsersToAdminMassGroupVisibility", "checkedIds",
                    JSONValue.parse("{\"" + g1 + "\":[{\"" + teacher + "\":true},{\"" + t2 + "\":false}],\"" + g2 + "\":[{\"" + t2 + "\":true}]}"));
            assertTrue(bool(c, "request", "isGroupsVisibleForUser", "userId", teacher, "groupId", g1));
            assertFalse(bool(c, "request", "isGroupsVisibleForUser", "userId", t2, "groupId", g1));
            assertTrue(bool(c, "request", "isGroupsVisibleForUser", "userId", t2, "groupId", g2));
        }
        try (TestClient t = new TestClient()) {
            Map<String, Object> answer = t.login("t1", "teacher");
            List<Map<String, Object>> teacherGroups = (List<Map<String, Object>>) answer.get("teacherGroups");
            // At login the teacher's groups are the admin group made visible to him, then his own;
            // g2 is absent because only t2 can see it.
            assertEquals(List.of("9А", "свой"), teacherGroups.stream().map(m -> m.get("group_name")).toList());
            // Group ids come back as strings, while the student id parses as Long.
            assertEquals(String.valueOf(g1), teacherGroups.get(0).get("group_id"));
            assertEquals(String.valueOf(own), teacherGroups.get(1).get("group_id"));
            List<Map<String, Object>> students = (List<Map<String, Object>>) teacherGroups.get(0).get("students");
            assertEquals((long) student, students.get(0).get("studentId"));
        }
    }

    @Test
    void defaultSubjects() throws Exception {
        sql("INSERT INTO subjects (subject_name) VALUES ('Физика')");
        try (TestClient c = admin()) {
            // addDefaultSubject answers the new row's id; the name is set afterwards through
            // setOneCellValueById.
            int id = integer(c, "request", "addDefaultSubject");
            c.send("request", "setOneCellValueById", "table", "subjects", "column", "subject_name", "newValue", "Химия", "id", id);
            Vector<?> subjects = (Vector<?>) obj(c, "request", "getDefaultSubjects");
            // Column 1 of the subject rows is the name, listed in the order the rows were added.
            assertEquals(List.of("Физика", "Химия"), ids(subjects, 1));
            c.send("request", "deleteDefaultSubject", "subjId", id);
            assertEquals(1, ((Vector<?>) obj(c, "request", "getDefaultSubjects")).size());
        }
    }
}
