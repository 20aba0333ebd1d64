/*
 * Exercises the assignment workflow with several logged-in sockets at once. A teacher client and
 * student clients send requests while the test waits for pushed JSON frames, selected by key and
 * "message", and checks assignments_to_users and journal rows directly. Setup adds a teacher,
 * three students, resources_info rows for resources 11 and 12, and one untimed assignment, ass.
 * Each test creates its groups only after the teacher logs in. Every client opened through
 * client() is closed after the test, and push and drain keep each frame stream in step by skipping
 * frames a test does not check.
 */
package meltanex;

import static meltanex.ServerFixture.addGroup;
import static meltanex.ServerFixture.addUser;
import static meltanex.ServerFixture.query;
import static meltanex.ServerFixture.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** JOBS 18-19: a teacher assigns and steers work, students take it; a teacher's and students' sockets at once. */
class AssigningWorkTest {
    /**
     * Every client a test opens, so close() can shut them all even when the test fails.
     */
    private final List<TestClient> clients = new ArrayList<>();
    /**
     * Ids set per test; g1 and g2 stay 0 until groups() runs.
     */
    private int teacher, s1, s2, s3, g1, g2, ass;

    @BeforeEach
    void data() throws Exception {
        ServerFixture.start();
        teacher = addUser("teacher1", "teacher");
        s1 = addUser("s1", "student");
        s2 = addUser("s2", "student");
        s3 = addUser("s3", "student");
        // One active resources_info row per resource with one answer each; the lesson helper looks
        // these rows up by resource id.
        for (int r : new int[] {11, 12}) {
            sql("INSERT INTO resources_info (id_resources, lesson, answers_count, active) VALUES (?, ?, 1, 'active')", r, "Урок " + r);
        }
        // An empty time means no time limit.
        ass = assignment("");
    }

    @AfterEach
    void close() throws IOException {
        for (TestClient c : clients) {
            c.close();
        }
    }

    @Test
    void assignReachesTheOnlineStudentsOfEachGroup() throws Exception {
        TestClient t = client("teacher1", "teacher");
        groups();
        TestClient c1 = client("s1", "student");
        TestClient c3 = client("s3", "student");
        // g1 lists s1 and s2 and g2 lists s3; s2 is offline, so only s1 and s3 get pushes, yet all
        // three rows are expected to be pending.
        t.send("request", "assignAssignment", "assignment_id", ass, "groups", Map.of("" + g1, s1 + "," + s2, "" + g2, "" + s3));
        Map<?, ?> p1 = (Map<?, ?>) push(c1, "studentAssUpdate", "assignmentAdded").get("assParams");
        assertEquals("" + g1, p1.get("groupId"));
        assertEquals("Контрольная", p1.get("name"));
        assertEquals("Фамилия teacher1", p1.get("teacherSurname"));
        Map<?, ?> p3 = (Map<?, ?>) push(c3, "studentAssUpdate", "assignmentAdded").get("assParams");
        assertEquals("7Б", p3.get("groupName"));
        for (int[] row : new int[][] {{s1, g1}, {s2, g1}, {s3, g2}}) {
            assertEquals("pending", query("SELECT assignment_status FROM assignments_to_users WHERE id_users=? AND id_groups=? AND id_assignments=?", row[0], row[1], ass));
        }
    }

    @Test
    void withdrawingPendingAndActiveAssignments() throws Exception {
        TestClient t = client("teacher1", "teacher");
        groups();
        int active = assignment("");
        assign(ass, s1);
        assign(active, s1);
        TestClient c1 = client("s1", "student");
        begin(c1, active, "");
        // The teacher is told when the student starts and again when lesson statistics arrive.
        push(t, "assStatusUpdateMessage", "started");
        lesson(c1, active, 0, 50);
        push(t, "assStatusUpdateMessage", "update");

        // ass was never started, and its row is gone afterwards.
        t.send("request", "deleteAssignedAsssignment", "student_id", s1, "assignment_id", ass, "group_id", g1);
        assertEquals((long) ass, push(c1, "studentAssUpdate", "assignmentRemoved").get("assId"));
        assertNull(status(s1, ass));

        // active was started, so its row is kept as finished and the journal holds the lesson's
        // 50.
        t.send("request", "deleteAssignedAsssignment", "student_id", s1, "assignment_id", active, "group_id", g1, "teacher_id", teacher);
        assertEquals((long) active, push(c1, "studentAssUpdate", "assignmentRemoved").get("assId"));
        assertEquals("finished", status(s1, active));
        assertEquals("{\"procent\":\"50\"}", query("SELECT array FROM journal WHERE id_resources=11"));
    }

    @Test
    void variantsAndTranslationReachOnlyTheListedStudents() throws Exception {
        TestClient t = client("teacher1", "teacher");
        groups();
        assign(ass, s1);
        TestClient c1 = client("s1", "student");
        TestClient c3 = client("s3", "student");
        // The groups argument is a JSON string mapping g1 to the student list; s3 in g2 is not
        // listed and reads variant "0".
        t.send("request", "changeVariant", "teacherId", teacher, "variant", 2, "groups", "{\"" + g1 + "\":\"" + s1 + "," + s2 + "\"}");
        // Draining makes sure changeVariant was handled before the students ask for their
        // variants.
        drain(t);
        c1.send("request", "getStudentVariant", "teacherId", teacher, "groupId", g1);
        assertEquals("2", c1.readJson("getStudentVariant_ans").get("getStudentVariant_ans"));
        c3.send("request", "getStudentVariant", "teacherId", teacher, "groupId", g2);
        assertEquals("0", c3.readJson("getStudentVariant_ans").get("getStudentVariant_ans"));

        // a student taken into a translation leaves the assignment in hand, and the teacher is told
        begin(c1, ass, "");
        push(t, "assStatusUpdateMessage", "started");
        // Only s1 is listed; his started assignment is set back to pending and the teacher is
        // pushed "pending".
        t.send("request", "startTranslation", "ids", "" + s1, "id", "11", "title", "Урок 11");
        assertEquals("Урок 11", c1.readJson("startTranslation").get("title"));
        push(t, "assStatusUpdateMessage", "pending");
        assertEquals("pending", status(s1, ass));
        t.send("request", "stopTranslation", "ids", "" + s1);
        assertEquals((long) teacher, c1.readJson("stopTranslation").get("stopTranslation"));
        drain(t);
        // s3 was not in the translation, so nothing it received before its getDate answer mentions
        // it.
        assertFalse(drain(c3).contains("Translation"));
    }

    @Test
    void studentTakesAndFinishesAnAssignment() throws Exception {
        TestClient t = client("teacher1", "teacher");
        groups();
        assign(ass, s1);
        TestClient c1 = client("s1", "student");
        Map<String, Object> answer = begin(c1, ass, "");
        assertEquals("false", answer.get("isDateExpired"));
        List<?> lessons = (List<?>) answer.get("requestAssignmentLessons_ans");
        assertEquals(2, lessons.size());
        assertEquals("Урок 12", ((Map<?, ?>) lessons.get(1)).get("name"));
        assertEquals((long) s1, push(t, "assStatusUpdateMessage", "started").get("studentId"));
        assertEquals("active", status(s1, ass));

        // the percent is the sum of the lessons' percents over the lessons with answers
        lesson(c1, ass, 0, 80);
        assertEquals(40L, push(t, "assStatusUpdateMessage", "update").get("percent"));
        lesson(c1, ass, 1, "{}"); // no percent yet: counts as 0
        assertEquals(40L, push(t, "assStatusUpdateMessage", "update").get("percent"));
        lesson(c1, ass, 1, 40);
        assertEquals(60L, push(t, "assStatusUpdateMessage", "update").get("percent"));

        // The student finishes; the teacher is pushed "finished", end_name takes the assignment's
        // name, and lesson 12's journal row keeps the last percent, 40.
        c1.send("request", "finishAssignment", "assignment_id", ass, "student_id", s1, "teacher_id", teacher, "group_id", g1);
        assertEquals((long) ass, push(t, "assStatusUpdateMessage", "finished").get("assId"));
        assertEquals("finished", status(s1, ass));
        assertEquals("Контрольная", query("SELECT end_name FROM assignments_to_users WHERE id_users=?", s1));
        assertEquals("{\"procent\":\"40\"}", query("SELECT array FROM journal WHERE id_resources=12 AND end_swf_name='Урок 12'"));
    }

    @Test
    void timeLimitEndsTheAssignmentAndPastDueDateIsRefused() throws Exception {
        TestClient t = client("teacher1", "teacher");
        groups();
        assign(ass, s1);
        TestClient c1 = client("s1", "student");
        // A past due date answers isDateExpired "true" with no lessons and leaves the row pending.
        Map<String, Object> late = begin(c1, ass, "01/01/2000");
        assertEquals("true", late.get("isDateExpired"));
        assertTrue(((List<?>) late.get("requestAssignmentLessons_ans")).isEmpty());
        assertEquals("pending", status(s1, ass));

        // the limit is read in minutes from the assignment: 0 makes the timer fire at once
        int timed = assignment("0");
        assign(timed, s1);
        // Sent without begin because the timer's removal push may arrive before or after the
        // lessons answer; the loop reads frames until it has seen both, in either order.
        c1.send(start(timed, ""));
        boolean answered = false;
        Map<?, ?> removed = null;
        while (!answered || removed == null) {
            Map<?, ?> m = (Map<?, ?>) JSONValue.parse(c1.readFrame().text());
            answered |= m.containsKey("requestAssignmentLessons_ans");
            removed = m.containsKey("studentAssUpdate") ? (Map<?, ?>) m.get("studentAssUpdate") : removed;
        }
        assertEquals("assignmentRemoved", removed.get("message"));
        assertEquals("Время истекло.", removed.get("text"));
        assertEquals((long) timed, push(t, "assStatusUpdateMessage", "finished").get("assId"));
        assertEquals("finished", status(s1, timed));
        // Two journal rows are expected after the timer's finish, and the timed assignment has two
        // lessons.
        assertEquals(2, ((Number) query("SELECT count(*) FROM journal")).intValue());
    }

    @Test
    void teachersFinishStoresTheStudentsJournal() throws Exception {
        TestClient t = client("teacher1", "teacher");
        groups();
        // A five-minute limit, so the timer does not fire during the test.
        int timed = assignment("5");
        assign(timed, s1);
        TestClient c1 = client("s1", "student");
        begin(c1, timed, "");
        lesson(c1, timed, 0, 70);
        push(t, "assStatusUpdateMessage", "update");
        // The teacher finishes for the student, and lesson 11's percent, 70, goes to the journal.
        t.send("request", "finishAssignment", "assignment_id", timed, "student_id", s1, "teacher_id", teacher, "group_id", g1);
        drain(t);
        assertEquals("finished", status(s1, timed));
        assertEquals("{\"procent\":\"70\"}", query("SELECT array FROM journal WHERE id_resources=11"));
        // the student's own timer still runs; leaving must not keep the student logged in
        leaveAndComeBack(c1);
        // finishing for a student who is offline keeps the teacher connected
        t.send("request", "finishAssignment", "assignment_id", ass, "student_id", s3, "teacher_id", teacher, "group_id", g1);
        t.send("request", "getDate");
        assertNotNull(t.readJson("getDate_ans"));
    }

    @Test
    void studentDroppingOutIsSetBackToPendingAndCanLogInAgain() throws Exception {
        TestClient t = client("teacher1", "teacher");
        groups();
        assign(ass, s1);
        TestClient c1 = client("s1", "student");
        begin(c1, ass, "");
        // Dropping out mid-assignment pushes "pending" to the teacher, then a status update with
        // status false.
        c1.close();
        Map<String, Object> reset = push(t, "assStatusUpdateMessage", "pending");
        assertEquals((long) s1, reset.get("studentId"));
        assertEquals(false, ((Map<?, ?>) t.readJson("studentStatusUpdate").get("studentStatusUpdate")).get("status"));
        assertEquals("pending", status(s1, ass));
        // c1 is already closed, so this only waits for the server to release s1 and then logs in
        // again.
        c1 = leaveAndComeBack(null);

        // the teacher offline
        begin(c1, ass, "");
        // The teacher leaves first; once the server no longer counts him as authorised, the
        // student's leaving must still reset the row to pending.
        t.close();
        waitFor(() -> !MultiServerForm.mainLink.getServer().isAuthorised(teacher));
        leaveAndComeBack(c1);
        assertEquals("pending", status(s1, ass));
    }

    // ---- helpers

    private TestClient client(String login, String type) throws IOException {
        // Registered before login so it is closed even if the approval assertion fails.
        TestClient c = new TestClient();
        clients.add(c);
        assertEquals("approved", c.login(login, type).get("answer"));
        return c;
    }

    /** Groups of the teacher, made after the teacher's login. */
    private void groups() throws Exception {
        g1 = addGroup("7А", teacher, s1, s2);
        g2 = addGroup("7Б", teacher, s3);
    }

    private int assignment(String time) throws Exception {
        // The time argument is the limit in minutes; an empty string gives no limit.
        int id = sql("INSERT INTO assignments (id_users, name, type, time, delay_time, comments, state) VALUES (?, 'Контрольная', 'test', ?, '', '', 'active')", teacher, time);
        for (int r : new int[] {11, 12}) {
            // Links lessons 11 and 12, each with one answer, its name, and its resource id as
            // resources_arrange.
            sql("INSERT INTO resources_to_assignments (id_assignments, id_resources, id_custom_resources, id_resources_info, lesson_name, answers_count, resources_arrange)"
                    + " VALUES (?, ?, '', (SELECT id FROM resources_info WHERE id_resources=?), ?, 1, ?)", id, r, r, "Урок " + r, r);
        }
        return id;
    }

    private void assign(int assId, int student) throws Exception {
        // Always assigns within g1, so groups() must run first.
        sql("INSERT INTO assignments_to_users (id_users, id_assignments, assignment_status, id_groups) VALUES (?, ?, 'pending', ?)", student, assId, g1);
    }

    /**
     * student_starting is true; an empty delay_time means no due date, and a date string sets one.
     */
    private Object[] start(int assId, String delay) {
        return new Object[] {"request", "requestAssignmentLessons", "assignment_id", assId, "student_id", s1, "teacher_id", teacher,
                "group_id", g1, "student_starting", true, "delay_time", delay};
    }

    private Map<String, Object> begin(TestClient c, int assId, String delay) throws IOException {
        c.send(start(assId, delay));
        return c.readJson("requestAssignmentLessons_ans");
    }

    /** Statistics of the n-th lesson (0 = lesson 11), with the ids the server gave. */
    private void lesson(TestClient c, int assId, int n, int percent) throws Exception {
        lesson(c, assId, n, "{\"procent\":\"" + percent + "\"}");
    }

    private void lesson(TestClient c, int assId, int n, String statistic) throws Exception {
        // The request carries both the resource id and its resources_info id as strings, so the
        // info id is looked up first.
        Object info = query("SELECT id FROM resources_info WHERE id_resources=?", 11 + n);
        c.send("request", "lessonStateChanged", "assignment_id", assId, "lesson_id", "" + (11 + n), "lesson_infoId", "" + info,
                "student_id", s1, "teacher_id", teacher, "group_id", g1, "statistic", statistic);
    }

    private Object status(int student, int assId) throws Exception {
        return query("SELECT assignment_status FROM assignments_to_users WHERE id_users=? AND id_assignments=?", student, assId);
    }

    /** Closes the student's socket (if given), waits till the server lets go of s1, logs s1 in again. */
    private TestClient leaveAndComeBack(TestClient c) throws Exception {
        if (c != null) {
            c.close();
        }
        waitFor(() -> !MultiServerForm.mainLink.getServer().isAuthorised(s1));
        return client("s1", "student");
    }

    /** The pushed object under key whose "message" is the given one; other frames are skipped. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> push(TestClient c, String key, String message) throws IOException {
        // Frames under the key whose message differs are discarded; the first match is returned.
        while (true) {
            Map<String, Object> m = (Map<String, Object>) c.readJson(key).get(key);
            if (message.equals(m.get("message"))) {
                return m;
            }
        }
    }

    /** All the client got before the answer of a getDate round trip (so earlier requests are done). */
    private static String drain(TestClient c) throws IOException {
        c.send("request", "getDate");
        StringBuilder got = new StringBuilder();
        // The getDate answer frame is consumed but left out of the returned text.
        for (String s = c.readFrame().text(); !s.contains("getDate_ans"); s = c.readFrame().text()) {
            got.append(s);
        }
        return got.toString();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 5 seconds, then fails with "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }
}
