/*
 * Seeds a small school and drives teacher and student logins over TestClient sockets, followed by
 * the tree, subject-list, date, search and tree-file requests. Setup builds two teachers and two
 * students in three groups, one owned by the admin and linked to t1. It adds three standard
 * lessons, one of them deactivated, and three custom lessons, two of them published. It also adds
 * assignments in active and archived state with pending and finished attempts. Tree answers are
 * XML, which lessons reduces to "top element:name:feedback" strings. Tests that close a client
 * wait for the server by polling its authorisation state or by reading the status update pushed to
 * another socket.
 */
package meltanex;

import static meltanex.ServerFixture.addGroup;
import static meltanex.ServerFixture.addUser;
import static meltanex.ServerFixture.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Jobs 13 and 14: teachers and students log in, then load the resource tree and the filters. */
class LoginAndTreeTest {
    /**
     * Used to poll the server's authorisation state and to write the default tree.
     */
    private MultiServerForm form;
    /**
     * r1 and r2 are resources_info row ids, while 101 and 102 are the id_resources values; several
     * answers carry both.
     */
    private int t1, t2, s1, s2, group5a, adminGroup, ass, myLesson, shared, r1, r2;

    @BeforeEach
    void setUp() throws Exception {
        form = ServerFixture.start();
        t1 = addUser("t1", "teacher");
        t2 = addUser("t2", "teacher");
        s1 = addUser("s1", "student");
        s2 = addUser("s2", "student");
        // 5А belongs to t1 with both students, 7Б to t2 with s1 only, and Общая to the admin with
        // s2.
        group5a = addGroup("5А", t1, s1, s2);
        int group7b = addGroup("7Б", t2, s1);
        adminGroup = addGroup("Общая", MultiServerForm.dm.getAdminId(), s2);
        // This link is what makes the admin's group appear among t1's groups.
        sql("INSERT INTO admin_groups_to_users (id_users, id_groups) VALUES (?, ?)", t1, adminGroup);

        r1 = resource(101, "5 класс", "Математика", "Дроби", "Сложение дробей", 2, "active");
        r2 = resource(102, "7 класс", "Физика", "Силы", "Сила тяжести", 5, "active");
        // The deactivated lesson 103 does not appear in any tree, subject list or search answer
        // below.
        resource(103, "5 класс", "Химия", "Х", "Скрытый урок", 1, "deactivated");
        // The keyword is attached to 101, so a search for it finds Сложение дробей even though
        // that name does not contain the exact word.
        int keyword = sql("INSERT INTO keywords (keyword) VALUES ('дробь')");
        sql("INSERT INTO keywords_to_resources (id_resources, id_keywords) VALUES (101, ?)", keyword);

        myLesson = custom(t1, "5 класс", "Математика", "Своя тема", "Моя дробь", "true", 3);
        new File("custom/" + myLesson).mkdirs();
        shared = custom(t2, "7 класс", "Физика", "Опыты", "Общий опыт", "true", 4);
        // Unpublished and owned by t2, so it matches the search word but is never returned to t1.
        custom(t2, "5 класс", "Биология", "Тайная тема", "Чужая дробь", "false", 6);

        // The active assignment has one standard lesson and one custom lesson; the archived one
        // has r2.
        ass = assignment(t1, "Задание", "active");
        lesson(ass, "101", "", r1, "Сложение дробей");
        lesson(ass, "", String.valueOf(myLesson), "", "Моя дробь");
        lesson(assignment(t1, "Старое", "archived"), "102", "", r2, "Сила тяжести");
        sql("INSERT INTO assignments_to_users (id_users, id_assignments, id_groups, assignment_status, assignments_arrange)"
                + " VALUES (?, ?, ?, 'pending', 1)", s1, ass, group5a);
        // A finished attempt of s1 on t2's assignment; it does not show among s1's pending
        // assignments.
        int done = assignment(t2, "Итоговое", "active");
        sql("INSERT INTO assignments_to_users (id_users, id_assignments, id_groups, assignment_status, assignments_arrange)"
                + " VALUES (?, ?, ?, 'finished', 1)", s1, done, group7b);
    }

    @Test
    @SuppressWarnings("unchecked")
    void teacherGetsTreeAssignmentsAndGroupsStudentGetsAssignmentsAndTeachers() throws Exception {
        // Its delay_time has passed and s2's attempt is pending, so the teacher's login finishes
        // it.
        int overdue = assignment(t1, "Просроченное", "active");
        sql("UPDATE assignments SET delay_time='01/01/2000', assignments_arrange=2 WHERE id=?", overdue);
        lesson(overdue, "101", "", r1, "Сложение дробей");
        sql("INSERT INTO assignments_to_users (id_users, id_assignments, id_groups, assignment_status, assignments_arrange)"
                + " VALUES (?, ?, ?, 'pending', 1)", s2, overdue, group5a);
        // s2 logs in first, so s2 is online when t1 logs in, while s1 is still offline.
        try (TestClient student2 = new TestClient(); TestClient teacher = new TestClient();
                TestClient student1 = new TestClient()) {
            assertEquals("approved", student2.login("s2", "student").get("answer"));

            Map<String, Object> t = teacher.login("t1", "teacher");
            assertEquals("approved", t.get("answer"));
            assertEquals("teacher", t.get("userType"));
            // Here the login tree has no root1 lessons, and its feedback values match the
            // answers_count of the custom rows (3 and 4) and of the assignment lesson rows (1);
            // the unpublished Чужая дробь is absent.
            assertEquals(List.of("root2:Моя дробь:3", "root3:Моя дробь:3", "root3:Общий опыт:4", "root4:Сила тяжести:1"),
                    lessons((String) t.get("resources")));
            List<Map<String, Object>> assignments = (List<Map<String, Object>>) t.get("assignments");
            assertEquals(List.of("Задание", "Просроченное"), List.of(assignments.get(0).get("name"), assignments.get(1).get("name")));
            // The standard lesson carries its id_resources and resources_info id, the custom
            // lesson its own id with the standard fields empty, and each entry ends with "::".
            assertEquals("101__" + r1 + "__Сложение дробей__1::_" + myLesson + "____Моя дробь__1::", assignments.get(0).get("ids"));

            List<Map<String, Object>> groups = (List<Map<String, Object>>) t.get("teacherGroups");
            assertEquals(List.of("5А", "Общая"), List.of(groups.get(0).get("group_name"), groups.get(1).get("group_name")));
            assertEquals(String.valueOf(adminGroup), groups.get(1).get("group_id"));
            List<Map<String, Object>> students = (List<Map<String, Object>>) groups.get(0).get("students");
            // Ids arrive as JSON numbers, which the client parses as Long.
            assertEquals(List.of((long) s1, (long) s2), List.of(students.get(0).get("studentId"), students.get(1).get("studentId")));
            // s1 is reported offline and s2 online, matching the order of logins above.
            assertEquals(List.of(false, true), List.of(students.get(0).get("status"), students.get(1).get("status")));
            Map<String, Map<String, Object>> pending = (Map<String, Map<String, Object>>) students.get(0).get("studentAssignments");
            assertEquals("Задание", pending.get(String.valueOf(ass)).get("name"));
            assertEquals("pending", pending.get(String.valueOf(ass)).get("status"));
            assertEquals(Map.of(), students.get(1).get("studentAssignments"), "an overdue assignment is finished at the teacher's login");
            // Finishing the overdue attempt also writes a journal row named after its lesson.
            assertEquals("finished", ServerFixture.query("SELECT assignment_status FROM assignments_to_users WHERE id_assignments=?", overdue));
            assertEquals("Сложение дробей", ServerFixture.query("SELECT end_swf_name FROM journal"));
            assertEquals(true, ((List<Map<String, Object>>) groups.get(1).get("students")).get(0).get("status"));

            Map<String, Object> s = student1.login("s1", "student");
            assertEquals("approved", s.get("answer"));
            Map<String, Map<String, Object>> byTeacher = (Map<String, Map<String, Object>>) s.get("studentAssignments");
            // Only t1 is listed, because s1's attempt on t2's assignment is finished.
            assertEquals(List.of(String.valueOf(t1)), new ArrayList<>(byTeacher.keySet()));
            assertEquals("Имя t1", byTeacher.get(String.valueOf(t1)).get("teacherName"));
            // Key "0" holds the first assignment under that teacher.
            Map<String, Object> header = ((Map<String, Map<String, Object>>) byTeacher.get(String.valueOf(t1)).get("teacherAssignments")).get("0");
            assertEquals("Задание", header.get("assName"));
            assertEquals("5А", header.get("assGroupName"));
            List<Map<String, Object>> teachers = (List<Map<String, Object>>) ((List<Map<String, Object>>) s.get("studentTeachers")).get(0).get("teachers");
            // The teacher entries put the teacher's id, as a string, under the key studentId.
            assertEquals(List.of(String.valueOf(t2)), List.of(teachers.get(0).get("studentId")));

            // s1's login pushes an online status update to t1's socket, and closing s1 pushes an
            // offline update.
            Map<String, Object> update = (Map<String, Object>) teacher.readJson("studentStatusUpdate").get("studentStatusUpdate");
            assertEquals((long) s1, update.get("studentId"));
            assertEquals(true, update.get("status"));
            student1.close();
            update = (Map<String, Object>) teacher.readJson("studentStatusUpdate").get("studentStatusUpdate");
            assertEquals((long) s1, update.get("studentId"));
            assertEquals(false, update.get("status"));
        }
    }

    @Test
    void loginsAreDeniedWithTheirCauseAndReauthorisationFollowsALeftSession() throws Exception {
        try (TestClient first = new TestClient(); TestClient c = new TestClient()) {
            assertEquals("approved", first.login("t1", "teacher").get("answer"));
            // Every denial reuses the same socket, which stays usable for the next request.
            assertDenied(c, "t1", "wrong", "teacher", "wrong_login_message");
            // Admin credentials sent with the teacher client type are refused as a wrong login.
            assertDenied(c, "admin", "admin", "teacher", "wrong_login_message");
            assertDenied(c, "s1", "pw", "teacher", "wrong_client_type_message");
            assertDenied(c, "t1", "pw", "teacher", "user_already_authorised_message");

            first.close();
            // Waits up to five seconds for the server to notice that the first session closed.
            long end = System.currentTimeMillis() + 5000;
            while (form.getServer().isAuthorised(t1) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // Once the earlier session is gone, reauthorisation is approved and returns the user's
            // id.
            c.send("request", "reauthorisation", "login", "t1", "password", "pw", "clientType", "teacher");
            Map<String, Object> again = c.readJson("answer");
            assertEquals("approved", again.get("answer"));
            assertEquals((long) t1, again.get("userId"));
        }
    }

    @Test
    void aFrameOfAnotherTypeIsSkippedWhole() throws Exception {
        try (TestClient c = new TestClient()) {
            // A thumbnail frame sent before login must be skipped as a whole; if any of its bytes
            // were left in the stream, the login frame would not be read correctly.
            c.sendFrame(2, "thumb".getBytes(StandardCharsets.UTF_8));
            assertEquals("approved", c.login("t1", "teacher").get("answer"));
        }
    }

    @Test
    void sendTreeFileSendsTheTreeTheServerWrote() throws Exception {
        // Writes the tree file; the request must answer with exactly its bytes in a type 5 frame,
        // which hold only the two active standard lessons under root1.
        form.createDefaultTree();
        byte[] written = Files.readAllBytes(new File("tree").toPath());
        try (TestClient c = new TestClient()) {
            c.login("t1", "teacher");
            c.send("request", "sendTreeFile");
            TestClient.Frame f = c.readFrame();
            assertEquals(5, f.type);
            assertTrue(Arrays.equals(written, f.data));
            assertEquals(List.of("root1:Сложение дробей:2", "root1:Сила тяжести:5"), lessons(f.text()));
        }
    }

    @Test
    void reloadTreeAndUpdateTreeRebuildTheWholeTree() throws Exception {
        try (TestClient c = new TestClient()) {
            c.login("t1", "teacher");
            // Besides the root1 lessons, the rebuilt tree has the same teacher branches as the
            // login tree; updateTree answers under the reloadTree_ans key with identical XML.
            c.send("request", "reloadTree", "id", t1, "type", "teacher");
            String xml = (String) c.readJson("reloadTree_ans").get("reloadTree_ans");
            assertEquals(List.of("root1:Сложение дробей:2", "root1:Сила тяжести:5", "root2:Моя дробь:3", "root3:Моя дробь:3",
                    "root3:Общий опыт:4", "root4:Сила тяжести:1"), lessons(xml));
            c.send("request", "updateTree", "id", t1, "type", "teacher");
            assertEquals(xml, c.readJson("reloadTree_ans").get("reloadTree_ans"));
        }
    }

    @Test
    void subjectListAndDateAnswerFromTheDatabaseAndClock() throws Exception {
        try (TestClient c = new TestClient()) {
            c.login("t1", "teacher");
            c.send("request", "requestForSubjectList");
            Map<String, Object> a = c.readJson("requestForSubjectList_ans");
            // Three fixed level entries come first, then the grades found in the data.
            assertEquals(List.of("Начальная школа (1-4 классы)", "Основная школа (5-9 классы)", "Средняя (полная) школа (10-11 классы)",
                    "5 класс", "7 класс"), a.get("gradesList"));
            assertEquals(List.of("Математика", "Физика"), a.get("subjectsList"));
            // Themes come from active standard lessons and from the custom lessons that are
            // published or t1's own; Х and Тайная тема are left out.
            assertEquals(List.of("Дроби", "Опыты", "Своя тема", "Силы"), a.get("themesList"));

            // The date is formatted before and after the request, so a midnight crossing in
            // between still passes.
            String before = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
            c.send("request", "getDate");
            Object date = c.readJson("getDate_ans").get("getDate_ans");
            assertTrue(date.equals(before) || date.equals(new SimpleDateFormat("dd/MM/yyyy").format(new Date())), "date " + date);
        }
    }

    @Test
    void searchFindsByKeywordAndByGradeAndSubject() throws Exception {
        try (TestClient c = new TestClient()) {
            c.login("t1", "teacher");
            // A keyword search finds t1's own custom lesson by its name and the standard lesson
            // through the keyword row.
            assertEquals(List.of("requestForCustomThumb:" + myLesson + ":0:Моя дробь", "requestForThumb:101:" + r1 + ":Сложение дробей"),
                    search(c, "дробь", null, null));
            assertEquals(List.of("requestForCustomThumb:" + shared + ":0:Общий опыт", "requestForThumb:102:" + r2 + ":Сила тяжести"),
                    search(c, "", "7 класс", "Физика"));
            // The filters are combined: the word with 7 класс matches nothing.
            assertEquals(List.of(), search(c, "дробь", "7 класс", null));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> search(TestClient c, String input, String grade, String subject) throws Exception {
        c.send("request", "searchRequest", "Input", input, "Grade", grade, "Subject", subject);
        List<String> found = new ArrayList<>();
        for (Map<String, Object> m : (List<Map<String, Object>>) c.readJson("filtersAnswer").get("filtersAnswer")) {
            found.add(m.get("request") + ":" + m.get("id") + ":" + m.get("res_id") + ":" + m.get("lesson"));
        }
        found.sort(null);
        return found;
    }

    private static void assertDenied(TestClient c, String login, String pass, String type, String cause) throws Exception {
        c.send("request", "authorisation", "login", login, "password", pass, "clientType", type);
        Map<String, Object> answer = c.readJson("answer");
        assertEquals("denied", answer.get("answer"), login);
        // The cause must be the text Strings.getStr returns for that key.
        assertEquals(Strings.getStr(cause), answer.get("cause"), login);
    }

    /** Each lesson of a tree xml as "top element:name:feedback", in document order. */
    private static List<String> lessons(String xml) throws Exception {
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("lesson");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            Element lesson = (Element) list.item(i);
            Node top = lesson;
            // Climbs from the lesson until its parent is root or is no longer an element, giving
            // the branch the lesson sits in.
            while (top.getParentNode() instanceof Element && !top.getParentNode().getNodeName().equals("root")) {
                top = top.getParentNode();
            }
            out.add(top.getNodeName() + ":" + lesson.getAttribute("name") + ":" + lesson.getAttribute("feedback"));
        }
        return out;
    }

    private static int resource(int idResources, String grade, String subject, String theme, String lesson, int answers, String active)
            throws Exception {
        // Returns the generated resources_info id; the chapter and file name are fixed, and the
        // order values are 1.
        return sql("INSERT INTO resources_info (id_resources, grade, subject, chapter, theme, lesson, filename, answers_count, active,"
                + " theme_arrange, lesson_arrange) VALUES (?, ?, ?, 'Глава', ?, ?, 'a.swf', ?, ?, 1, 1)",
                idResources, grade, subject, theme, lesson, answers, active);
    }

    private static int custom(int owner, String grade, String subject, String theme, String lesson, String published, int answers)
            throws Exception {
        return sql("INSERT INTO custom_resources (id_users, custom_resource_grade, custom_resource_subject, custom_resource_theme,"
                + " custom_resource_lesson, published, answers_count) VALUES (?, ?, ?, ?, ?, ?, ?)",
                owner, grade, subject, theme, lesson, published, answers);
    }

    private static int assignment(int owner, String name, String state) throws Exception {
        return sql("INSERT INTO assignments (id_users, name, type, time, delay_time, comments, state, assignments_arrange)"
                + " VALUES (?, ?, 'test', '', '', '', ?, 1)", owner, name, state);
    }

    private static void lesson(int assignment, String resId, String customId, Object infoId, String name) throws Exception {
        // resources_arrange is the current row count, so each new lesson sorts after the lessons
        // inserted before it.
        sql("INSERT INTO resources_to_assignments (id_assignments, id_resources, id_custom_resources, id_resources_info, lesson_name,"
                + " answers_count, resources_arrange) VALUES (?, ?, ?, ?, ?, 1, (SELECT count(*) FROM resources_to_assignments))", assignment, resId, customId, infoId, name);
    }
}
