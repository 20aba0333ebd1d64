/*
 * Drives the server through a real socket client logged in as a teacher, and checks each materials
 * and assignments request three ways: by its reply, by the rows it leaves in the fixture's
 * database, and by the files under custom/<id>/. Before each test the fixture is started, the
 * custom folder is wiped, teacher t1 is added and a fresh client logs in. After each test that
 * client is closed and the folder is wiped again. Helpers seed rows and folders straight through
 * SQL, so a test only sends the request it checks. sync() waits for the replies to requests that
 * have no answer of their own, so the database or disk is read only after they are handled.
 */
package meltanex;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** JOBS.md 16-17: a teacher's own materials and assignments, over a socket as the teacher's client talks. */
class TeacherMaterialsTest {
    /**
     * Two resources, the second with feedback="1" and two file entries, a.png and b.mp3; those are
     * the names under which createLesson stores the file frames sent after the request.
     */
    private static final String XML = "<root><resource feedback=\"0\"/><resource feedback=\"1\">"
            + "<file name=\"a.png\"/><file name=\"b.mp3\"/></resource></root>";
    /**
     * Row id of teacher t1; it is sent as userId and compared with id_users in the queries.
     */
    private int teacher;
    /**
     * Connection of t1, opened anew for each test and closed in tearDown.
     */
    private TestClient c;

    @BeforeEach
    void setUp() throws Exception {
        ServerFixture.start();
        // Wiped first so that a folder left by an earlier test or run can neither satisfy nor
        // spoil the file checks.
        ServerFixture.deleteTree(new File("custom"));
        teacher = ServerFixture.addUser("t1", "teacher");
        c = new TestClient();
        // Every test sends its requests on this connection, so the login must be approved before
        // any of them.
        assertEquals("approved", c.login("t1", "teacher").get("answer"));
    }

    @AfterEach
    void tearDown() throws IOException {
        c.close();
        ServerFixture.deleteTree(new File("custom"));
    }

    @Test
    void createLessonStoresXmlFilesAndThumbThenEditsIt() throws Exception {
        // A null id goes out as a JSON null in the "id" field, which the server answers as a new
        // lesson (creatingNew true).
        Map<String, Object> ans = createLesson(c, null, XML, "a.png", "b.mp3");
        assertEquals("newLessonCreated", ans.get("createNewMyResource_ans"));
        assertEquals(Boolean.TRUE, ans.get("creatingNew"));
        // newId is the row id, and it also names the lesson's folder custom/<id>.
        int id = ((Number) ans.get("newId")).intValue();
        // The file frames go out after the answer has been read, so the server may not have
        // written them yet; sync waits until it has.
        sync(c);
        File dir = new File("custom/" + id);
        assertEquals(XML, read(new File(dir, "data.xml")));
        // Each stored file holds its name plus "!", the payload the helper sent for that name, so
        // frames map to the XML's file entries in order.
        assertEquals("a.png!", read(new File(dir, "a.png")));
        assertEquals("b.mp3!", read(new File(dir, "b.mp3")));
        // the client sends thumb.jpg with its first and middle bytes swapped
        assertArrayEquals(new byte[] {3, 2, 1, 4}, Files.readAllBytes(new File(dir, "thumb.jpg").toPath()));
        // The row keeps the "lesson" title that was sent and stays unpublished; answers_count is 1
        // here and drops to 0 below once the XML has only feedback="0".
        assertEquals("Урок", query("SELECT custom_resource_lesson FROM custom_resources WHERE id=? AND id_users=? AND published='false' AND answers_count=1", id, teacher));

        String xml2 = "<root><resource feedback=\"0\"><file name=\"c.png\"/></resource></root>";
        // Passing the existing id edits the lesson in place instead of creating one.
        ans = createLesson(c, id, xml2, "c.png");
        assertEquals(Boolean.FALSE, ans.get("creatingNew"));
        assertEquals(id, ((Number) ans.get("newId")).intValue());
        sync(c);
        assertEquals(xml2, read(new File(dir, "data.xml")));
        assertEquals("c.png!", read(new File(dir, "c.png")));
        // Still one row: the edit updated the record rather than adding one.
        assertEquals(1L, ((Number) query("SELECT COUNT(*) FROM custom_resources")).longValue());
        assertEquals(0, ((Number) query("SELECT answers_count FROM custom_resources WHERE id=?", id)).intValue());
    }

    @Test
    void editCustomResourceSendsXmlFilesAndPlaceholderForLostFile() throws Exception {
        int id = customLesson("Мой урок");
        // Custom lesson ids go out with a leading underscore; "name" picks the file inside
        // custom/<id>, and data.xml comes back as text in the JSON field "data".
        Map<String, Object> ans = ask(c, "editCustomResource_ans", "request", "editCustomResource", "id", "_" + id, "name", "data.xml");
        assertEquals(XML, ans.get("data"));
        c.send("request", "editCustomResource", "id", "_" + id, "name", "a.png");
        // A non-XML file comes back as a raw frame of type 3 holding the file's bytes, not as a
        // JSON answer.
        TestClient.Frame f = c.readFrame();
        assertEquals(3, f.type);
        assertEquals("a.png!", f.text());
        // the record stands but its file is gone: the "resource deleted" placeholder
        new File("custom/" + id + "/data.xml").delete();
        ans = ask(c, "editCustomResource_ans", "request", "editCustomResource", "id", "_" + id, "name", "data.xml");
        assertTrue(ans.get("data").toString().contains("РЕСУРС УДАЛЁН"));
    }

    @Test
    void deleteCustomResourceRemovesItOrUnpublishesItWhileInAnAssignment() throws Exception {
        int free = customLesson("Свободный");
        int used = customLesson("В задании");
        // The second lesson is published and linked into an assignment, so deleting it has to keep
        // its row.
        sql("UPDATE custom_resources SET published='true' WHERE id=?", used);
        int ass = assignment("Задание №1");
        lessonRow(ass, "", used, "", 1);
        // A second teacher opened before the deletes receives the pushed branch; "empty" shows no
        // published lesson is left.
        try (TestClient other = teacher("t2")) {
            c.send("request", "deleteCustomResource", "id", String.valueOf(free));
            // Both deletes go out without waiting; the sync after the block makes sure both were
            // handled before the checks.
            c.send("request", "deleteCustomResource", "id", String.valueOf(used));
            assertEquals("empty", other.readJson("branch").get("branch"));
        }
        sync(c);
        assertNull(query("SELECT id FROM custom_resources WHERE id=?", free));
        assertFalse(new File("custom/" + free).exists());
        // The folder goes even for the lesson whose row is kept.
        assertFalse(new File("custom/" + used).exists());
        // The lesson still used by an assignment keeps its row but is unpublished.
        assertEquals("false", query("SELECT published FROM custom_resources WHERE id=?", used));
    }

    @Test
    void setCustomResourcePublishedMovesLessonInAndOutOfCommonMaterials() throws Exception {
        int id = customLesson("Публикуемый");
        // No reply is awaited; commonMaterials sends reloadTree next, and since requests are
        // handled in order the tree already shows the change.
        c.send("request", "setCustomResourcePublished", "id", "_" + id, "publish", "true");
        assertTrue(commonMaterials().contains("Публикуемый"));
        c.send("request", "setCustomResourcePublished", "id", "_" + id, "publish", "false");
        assertEquals("", commonMaterials());
    }

    @Test
    void togglePublishAnswersAndPushesTheBranchToEveryClient() throws Exception {
        int id = customLesson("Общий урок");
        try (TestClient other = teacher("t2")) {
            // "ids" is a nested JSON object mapping each lesson id, without underscore, to "true"
            // or "false".
            Map<String, Object> ans = ask(c, "togglePublish_ans", "request", "togglePublish", "ids", Map.of(String.valueOf(id), "true"));
            assertEquals("true", ans.get("togglePublish_ans"));
            String branch = other.readJson("branch").get("branch").toString();
            // The pushed branch holds the common materials heading, the lesson title and the
            // lesson's XML (its feedback="1" resource).
            assertTrue(branch.contains("Общие материалы") && branch.contains("Общий урок") && branch.contains("feedback=\"1\""), branch);
            // The requesting client gets the same push as the other teacher.
            assertEquals(branch, c.readJson("branch").get("branch"));
            assertTrue(commonMaterials().contains("Общий урок"));
            ask(c, "togglePublish_ans", "request", "togglePublish", "ids", Map.of(String.valueOf(id), "false"));
            assertEquals("empty", other.readJson("branch").get("branch"));
        }
    }

    @Test
    void newAssignmentIsNumberedByTheTeachersActiveOnes() throws Exception {
        // With no active assignment before, the first call gives "Задание №1" at arrange 1 and the
        // second "Задание №2" at arrange 2.
        for (int n = 1; n <= 2; n++) {
            Map<String, Object> ans = ask(c, "createNewAssignment_ans", "request", "newAssignment", "userID", String.valueOf(teacher));
            assertEquals("Задание №" + n, ans.get("name"));
            int id = ((Number) ans.get("newId")).intValue();
            assertEquals("Задание №" + n, query("SELECT name FROM assignments WHERE id=? AND id_users=? AND state='active' AND assignments_arrange=?", id, teacher, n));
        }
    }

    @Test
    void copyAssignmentCopiesLessonsAndTheCopyCanBeRearranged() throws Exception {
        int custom = customLesson("Мой урок");
        int ass = assignment("Задание №1");
        // The lists line up by position: ids holds normal lesson 7 and custom lesson "_<id>",
        // idsInfo 70 and 0, lessonsNames split on "__", and answersCounts "true" and "false".
        Map<String, Object> ans = ask(c, "createNewAssignment_ans", "request", "copyAssignment", "id", String.valueOf(ass),
                "userId", String.valueOf(teacher), "ids", "7,_" + custom, "idsInfo", "70,0",
                "lessonsNames", "Урок 7__Мой урок", "answersCounts", "true__false");
        int copy = ((Number) ans.get("newId")).intValue();
        // The copy's name is the original's with "копия " in front.
        assertEquals("копия Задание №1", query("SELECT name FROM assignments WHERE id=?", copy));
        // An answersCounts entry of "true" is stored as answers_count 1.
        assertEquals("Урок 7", query("SELECT lesson_name FROM resources_to_assignments WHERE id_assignments=? AND id_resources=7 AND id_resources_info=70 AND answers_count=1", copy));
        // The custom lesson's row has an empty id_resources_info rather than the 0 that was sent.
        assertEquals("", query("SELECT id_resources_info FROM resources_to_assignments WHERE id_assignments=? AND id_custom_resources=?", copy, custom));

        // ids gives the new order, custom lesson first, with res_ids as the matching info ids.
        ask(c, "rearrangeLessons_ans", "request", "rearrangeLessons", "assId", String.valueOf(copy), "ids", "_" + custom + ",7", "res_ids", "0,70");
        assertEquals(1, ((Number) query("SELECT resources_arrange FROM resources_to_assignments WHERE id_assignments=? AND id_custom_resources=?", copy, custom)).intValue());
        // resources_arrange counts from 1 in list order: the custom lesson 1, lesson 7 2.
        assertEquals(2, ((Number) query("SELECT resources_arrange FROM resources_to_assignments WHERE id_assignments=? AND id_resources=7", copy)).intValue());

        // copied for another teacher: the copy is that teacher's, last in the list
        int other = ServerFixture.addUser("t2", "teacher");
        // The other teacher already has an assignment at arrange 5.
        sql("INSERT INTO assignments (id_users, name, state, assignments_arrange) VALUES (?, 'Своё', 'active', 5)", other);
        copy = ((Number) ask(c, "createNewAssignment_ans", "request", "copyAssignment", "id", String.valueOf(ass), "userId", String.valueOf(other),
                "ids", "7", "idsInfo", "70", "lessonsNames", "Урок 7", "answersCounts", "true").get("newId")).intValue();
        // The copy lands at 6, one past that teacher's existing 5, not after t1's assignments.
        assertEquals(6, ((Number) query("SELECT assignments_arrange FROM assignments WHERE id=? AND id_users=?", copy, other)).intValue());
    }

    @Test
    void deleteAssignmentDropsItOrMarksItDeletedOnceFinished() throws Exception {
        int plain = assignment("Задание №1");
        // The lesson link shows that a dropped assignment takes its resources_to_assignments rows
        // with it.
        lessonRow(plain, "7", "", "70", 0);
        int done = assignment("Задание №2");
        // A finished status for some user (id 5) is what makes the second assignment be marked
        // deleted instead of removed.
        sql("INSERT INTO assignments_to_users (id_users, id_assignments, assignment_status) VALUES (5, ?, 'finished')", done);
        for (int id : new int[] {plain, done}) {
            Map<String, Object> ans = ask(c, "deleteAssignment_ans", "request", "deleteAssignment", "id", String.valueOf(id));
            // The answer echoes the id that was deleted.
            assertEquals(id, ((Number) ans.get("id")).intValue());
        }
        assertNull(query("SELECT id FROM assignments WHERE id=?", plain));
        assertNull(query("SELECT id FROM resources_to_assignments WHERE id_assignments=?", plain));
        assertEquals("deleted", query("SELECT state FROM assignments WHERE id=?", done));
    }

    @Test
    void renameAssignment() throws Exception {
        int id = assignment("Задание №1");
        ask(c, "renameAssignment_ans", "request", "renameAssignment", "assId", String.valueOf(id), "newName", "Контрольная");
        assertEquals("Контрольная", query("SELECT name FROM assignments WHERE id=?", id));
    }

    @Test
    void saveTaskPropertiesStoresSettingsAndMovesAPastDeadlineToToday() throws Exception {
        int id = assignment("Задание №1");
        // delay_time 01/01/2000 is in the past, so the server stores today's date in its place.
        ask(c, "changeAssignmentSettings_ans", "request", "saveTaskProperties", "id", String.valueOf(id), "name", "Тест",
                "type", "E", "time", "45", "delay_time", "01/01/2000", "comments", "без книг");
        // Today in the same dd/MM/yyyy form the server writes.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals("Тест", query("SELECT name FROM assignments WHERE id=? AND type='E' AND time='45' AND delay_time=? AND comments='без книг'", id, today));
    }

    @Test
    void archiveAssignmentShowsItInTheTreesArchive() throws Exception {
        int id = assignment("Старое задание");
        lessonRow(id, "7", "", "70", 0);
        // Sent without a reply; the reloadTree answer read next comes after it has been handled.
        c.send("request", "archiveAssignment", "id", String.valueOf(id), "state", "archived");
        String tree = ask(c, "reloadTree_ans", "request", "reloadTree", "id", String.valueOf(teacher), "type", "teacher").get("reloadTree_ans").toString();
        assertEquals("archived", query("SELECT state FROM assignments WHERE id=?", id));
        assertTrue(tree.contains("Архив заданий") && tree.contains("Старое задание") && tree.contains("Урок 7"), tree);
    }

    @Test
    void rearrangeAssignments() throws Exception {
        int a = assignment("А");
        int b = assignment("Б");
        // The order of ids sets assignments_arrange from 1: b gets 1 and a gets 2.
        ask(c, "rearrangeAssignments_ans", "request", "rearrangeAssignments", "userId", String.valueOf(teacher), "ids", b + "," + a);
        assertEquals(1, ((Number) query("SELECT assignments_arrange FROM assignments WHERE id=?", b)).intValue());
        assertEquals(2, ((Number) query("SELECT assignments_arrange FROM assignments WHERE id=?", a)).intValue());
    }

    @Test
    void addLessonToAssTakesNormalAndCustomLessons() throws Exception {
        int custom = customLesson("Мой урок");
        int ass = assignment("Задание №1");
        // "type" flags each id as custom ("true") or normal ("false"); here the custom id is sent
        // without the underscore.
        ask(c, "lessonsAddedToAss_ans", "request", "addLessonToAss", "id", String.valueOf(ass), "ids", "7," + custom,
                "type", "false,true", "infoIds", "70,0", "lessonsNames", "Урок 7__Мой урок", "answersCounts", "true__false");
        // Columns that do not apply to a lesson hold empty strings, so the queries match on ''.
        assertEquals("Урок 7", query("SELECT lesson_name FROM resources_to_assignments WHERE id_assignments=? AND id_resources=7 AND id_custom_resources='' AND id_resources_info=70 AND answers_count=1", ass));
        assertEquals("Мой урок", query("SELECT lesson_name FROM resources_to_assignments WHERE id_assignments=? AND id_resources='' AND id_custom_resources=? AND id_resources_info='' AND answers_count=0", ass, custom));
    }

    @Test
    void deleteLessonFromAss() throws Exception {
        int custom = customLesson("Мой урок");
        int ass = assignment("Задание №1");
        lessonRow(ass, "7", "", "70", 0);
        lessonRow(ass, "", custom, "", 0);
        // "normal" removes by id_resources; "custom" on the next line removes by
        // id_custom_resources.
        ask(c, "deleteLessonFromAss_ans", "request", "deleteLessonFromAss", "assId", String.valueOf(ass), "id", "7", "type", "normal");
        ask(c, "deleteLessonFromAss_ans", "request", "deleteLessonFromAss", "assId", String.valueOf(ass), "id", String.valueOf(custom), "type", "custom");
        assertNull(query("SELECT id FROM resources_to_assignments WHERE id_assignments=?", ass));
        // Only the link goes; the custom lesson itself stays.
        assertEquals(custom, ((Number) query("SELECT id FROM custom_resources WHERE id=?", custom)).intValue());
    }

    @Test
    void refusalsDropTheClientAndChangeNothing() throws Exception {
        // createLesson: a file name leading outside the lesson's folder
        sendCreateLesson(c, null, "<root><resource feedback=\"0\"><file name=\"../../evil.txt\"/></resource></root>");
        assertDropped(c);
        // Nothing may appear where "../../" would lead, whether resolved from the working folder
        // or from custom.
        assertFalse(new File("evil.txt").exists());
        assertFalse(new File("custom/evil.txt").exists());
        // addLessonToAss: a custom lesson that does not exist
        int ass = assignment("Задание №1");
        // Each refusal uses a new teacher, since a dropped client cannot send again.
        try (TestClient t = teacher("t2")) {
            t.send("request", "addLessonToAss", "id", String.valueOf(ass), "ids", "7,99", "type", "false,true",
                    "infoIds", "70,0", "lessonsNames", "Урок 7__Нет", "answersCounts", "true__false");
            // Custom lesson 99 does not exist, so the whole request is refused.
            assertDropped(t);
        }
        // Lesson 7 in the same request was valid but was not stored either.
        assertNull(query("SELECT id FROM resources_to_assignments"));
        // editCustomResource: no such record
        try (TestClient t = teacher("t3")) {
            t.send("request", "editCustomResource", "id", "_99", "name", "data.xml");
            assertDropped(t);
        }
    }

    // ---- helpers

    private static TestClient teacher(String login) throws Exception {
        // Adds the login as a teacher and returns its approved connection; the caller closes it.
        ServerFixture.addUser(login, "teacher");
        TestClient t = new TestClient();
        assertEquals("approved", t.login(login, "teacher").get("answer"));
        return t;
    }

    /**
     * Sends the pairs, then skips frames until a JSON answer holding key arrives, so pushes in
     * between do no harm.
     */
    private static Map<String, Object> ask(TestClient t, String key, Object... keyValues) throws IOException {
        t.send(keyValues);
        return t.readJson(key);
    }

    /** Waits until the server has handled everything sent before (requests are handled in order). */
    private static void sync(TestClient t) throws IOException {
        // getDate is used only for its answer: once it arrives, every earlier request on this
        // client has been handled.
        ask(t, "getDate_ans", "request", "getDate");
    }

    private static void assertDropped(TestClient t) {
        // Passes only when reading ends in an IOException, as when the server closes the socket;
        // frames still queued are read and thrown away first.
        assertThrows(IOException.class, () -> {
            while (true) {
                t.readFrame();
            }
        });
    }

    /** createLesson as the client sends it: the request, then a type-2 frame per file and thumb.jpg. */
    private Map<String, Object> createLesson(TestClient t, Integer id, String xml, String... files) throws IOException {
        // The answer is read before any file frame is sent, the order the client follows.
        Map<String, Object> ans = sendCreateLesson(t, id, xml);
        for (String f : files) {
            // Each file's payload is its own name plus "!", e.g. "a.png!", so the stored files can
            // be matched to names.
            t.sendFrame(2, (f + "!").getBytes(StandardCharsets.UTF_8));
        }
        // The thumbnail frame always comes last, after the listed files.
        t.sendFrame(2, new byte[] {1, 2, 3, 4});
        return ans;
    }

    private Map<String, Object> sendCreateLesson(TestClient t, Integer id, String xml) throws IOException {
        // The lesson's title "Урок" is what the test checks in custom_resource_lesson.
        return ask(t, "createNewMyResource_ans", "request", "createLesson", "userId", String.valueOf(teacher), "data", xml,
                "grade", "5 класс", "subject", "Математика", "theme", "Дроби", "lesson", "Урок", "id", id == null ? null : String.valueOf(id));
    }

    /** The "Общие материалы" branch of the teacher's tree, or "" when there is none. */
    private String commonMaterials() throws IOException {
        String tree = ask(c, "reloadTree_ans", "request", "reloadTree", "id", String.valueOf(teacher), "type", "teacher").get("reloadTree_ans").toString();
        // Cuts from "<root3" through the end of "</root3>"; the 8 is the length of that closing
        // tag.
        int i = tree.indexOf("<root3");
        return i < 0 ? "" : tree.substring(i, tree.indexOf("</root3>") + 8);
    }

    /** A custom lesson of the teacher as createLesson leaves it: its row and custom/<id>/ with data.xml and a.png. */
    private int customLesson(String name) throws Exception {
        // sql returns the new row's id, which also names its folder; answers_count 1 matches XML's
        // feedback="1" resource.
        int id = sql("INSERT INTO custom_resources (id_users, custom_resource_grade, custom_resource_subject, custom_resource_theme, "
                + "custom_resource_lesson, published, answers_count) VALUES (?, '5 класс', 'Математика', 'Дроби', ?, 'false', 1)", teacher, name);
        File dir = new File("custom/" + id);
        // The folder and files are written as createLesson would leave them, so edit and delete
        // have something to find.
        dir.mkdirs();
        Files.write(new File(dir, "data.xml").toPath(), XML.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "a.png").toPath(), "a.png!".getBytes(StandardCharsets.UTF_8));
        return id;
    }

    private int assignment(String name) throws Exception {
        int id = sql("INSERT INTO assignments (id_users, name, type, time, delay_time, comments, state) VALUES (?, ?, 'T', '', '', '', 'active')", teacher, name);
        // Arrange is set to the row's own id, so assignments made in sequence keep their creation
        // order.
        sql("UPDATE assignments SET assignments_arrange=id WHERE id=?", id);
        return id;
    }

    private static void lessonRow(int ass, Object res, Object custom, Object info, int answers) throws Exception {
        // An empty res marks a custom-lesson row named "Мой урок"; otherwise the name is "Урок " +
        // res, e.g. res "7" gives "Урок 7", which the tree and queries look for.
        sql("INSERT INTO resources_to_assignments (id_assignments, id_resources, id_custom_resources, id_resources_info, lesson_name, answers_count) "
                + "VALUES (?, ?, ?, ?, ?, ?)", ass, res, custom, info, "".equals(res) ? "Мой урок" : "Урок " + res, answers);
    }

    private static String read(File f) throws IOException {
        // Reads a stored file as UTF-8 text so it can be compared with the sent strings.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
