/*
 * Checks the journal requests end to end. Each test seeds a teacher, two students in one group,
 * one assignment with two lessons, one finished attempt per student with a percent per lesson, and
 * one pending attempt for s1. Requests then go over the teacher's TestClient. Listings come back
 * as JSON lists, while saveJournal and clearJournal send an .xls workbook in a type 5 frame, which
 * xls parses with Apache POI. Clearing deletes rows after its backup frame, so a getDate round
 * trip is made before rows are counted.
 */
package meltanex;

import static meltanex.ServerFixture.addGroup;
import static meltanex.ServerFixture.addUser;
import static meltanex.ServerFixture.query;
import static meltanex.ServerFixture.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** JOB 20: journals of finished assignments, their XLS export and clearing, over a teacher's and a student's socket. */
class JournalsTest {
    /**
     * The teacher's socket, logged in during setup and closed after each test.
     */
    private TestClient t;
    /**
     * Ids of the seeded rows; pending is the unfinished attempt that clearing must leave in place.
     */
    private int teacher, s1, s2, g1, ass, pending;

    @BeforeEach
    void data() throws Exception {
        ServerFixture.start();
        teacher = addUser("teacher1", "teacher");
        s1 = addUser("s1", "student");
        s2 = addUser("s2", "student");
        t = new TestClient();
        assertEquals("approved", t.login("teacher1", "teacher").get("answer"));
        g1 = addGroup("7А", teacher, s1, s2); // after the teacher's login, which reads the groups
        // Two lessons, ids 11 and 12, each with answers_count 1, which the journal rows below
        // refer to.
        for (int r : new int[] {11, 12}) {
            sql("INSERT INTO resources_info (id_resources, lesson, answers_count, active) VALUES (?, ?, 1, 'active')", r, "Урок " + r);
        }
        ass = sql("INSERT INTO assignments (id_users, name, type, time, delay_time, comments, state) VALUES (?, 'Контрольная', 'test', '', '', '', 'active')", teacher);
        for (int r : new int[] {11, 12}) {
            sql("INSERT INTO resources_to_assignments (id_assignments, id_resources, id_custom_resources, id_resources_info, lesson_name, answers_count)"
                    + " VALUES (?, ?, '', (SELECT id FROM resources_info WHERE id_resources=?), ?, 1)", ass, r, r, "Урок " + r);
        }
        // s1 scores 80 and 40 and s2 scores 100 and 0, so their averages of 60 and 50 are what
        // saveJournal exports.
        finished(s1, 80, 40);
        finished(s2, 100, 0);
        // A pending attempt of s1 on the same assignment and group; only the finished rows are
        // expected in listings and deletions.
        pending = sql("INSERT INTO assignments_to_users (id_users, id_assignments, id_groups, assignment_status) VALUES (?, ?, ?, 'pending')", s1, ass, g1);
    }

    @AfterEach
    void close() throws Exception {
        t.close();
    }

    @Test
    void journalsListTheFinishedAssignments() throws Exception {
        // Asks for s1's journal under this teacher and group; only the one finished attempt comes
        // back, not the pending row.
        t.send("request", "studentsJuornal", "student_id", s1, "teacher_id", teacher, "group_id", g1, "sortType", "", "sortDirection", "ASC");
        List<?> rows = (List<?>) t.readJson("studentJuornal_ans").get("studentJuornal_ans");
        assertEquals(1, rows.size());
        Map<?, ?> row = (Map<?, ?>) rows.get(0);
        assertEquals("Контрольная", row.get("assName"));
        assertEquals(today(), row.get("assEndTime"));
        // assData carries the journal's array strings, here lesson 11's percent of 80.
        assertTrue(row.get("assData").toString().contains("{\"procent\":\"80\"}"));

        // a student looking at one teacher: the teacher is the listed person, the student the asker
        try (TestClient c1 = new TestClient()) {
            assertEquals("approved", c1.login("s1", "student").get("answer"));
            c1.send("request", "teacherJuornal", "student_id", teacher, "teacher_id", s1, "sortType", "end_time", "sortDirection", "DESC");
            rows = (List<?>) c1.readJson("teacherJuornal_ans").get("teacherJuornal_ans");
            assertEquals(1, rows.size());
            assertEquals("test", ((Map<?, ?>) rows.get(0)).get("assType"));
        }
    }

    @Test
    void saveJournalSendsTheRowsAsXls() throws Exception {
        sql("UPDATE journal SET array='{\"procent\":null}' WHERE array=?", "{\"procent\":\"0\"}"); // a lesson without a percent counts as 0
        // A date range wide enough for today, sorted by id ascending, so s1's row precedes s2's.
        t.send("request", "saveJournal", "target", "all", "from", "01/01/2000", "to", "31/12/2099", "sort", "id", "direction", "ASC");
        Sheet sheet = xls();
        assertEquals(List.of("Группа", "Фамилия", "Имя", "Отчество", "Задание", "Процент", "Тип", "Дата"), cells(sheet.getRow(0)));
        // s1's 80 and 40 average to 60, sent as a text cell along with the group, the names and
        // the end date.
        assertEquals(List.of("7А", "Фамилия s1", "Имя s1", "Отчество", "Контрольная", "60", "test", today()), cells(sheet.getRow(1)));
        // s2's 100 and a null percent give 50, which shows that the null is taken as 0.
        assertEquals("50", cells(sheet.getRow(2)).get(5));
        // getLastRowNum is zero-based, so the header plus two student rows gives 2.
        assertEquals(2, sheet.getLastRowNum());
    }

    @Test
    void clearJournalSendsTheBackupThenDeletesTheRows() throws Exception {
        // The student target with studentId and groupId limits both the backup and the deletion to
        // s1's attempts in g1.
        t.send("request", "clearJournal", "target", "student", "studentId", s1, "groupId", g1, "from", "01/01/2000", "to", "31/12/2099",
                "sort", "id", "direction", "ASC");
        Sheet sheet = xls();
        // The header plus one row: only s1's attempt is in the backup.
        assertEquals(1, sheet.getLastRowNum());
        assertEquals("Фамилия s1", cells(sheet.getRow(1)).get(1));
        // The test waits for this answer before counting, relying on it to arrive only after the
        // clear has run.
        t.send("request", "getDate");
        t.readJson("getDate_ans");
        // s1's finished attempt is gone, s2's remains, and the pending row with its own id
        // survives.
        assertEquals(0, count("assignment_status='finished' AND id_users=?", s1));
        assertEquals(1, count("assignment_status='finished' AND id_users=?", s2));
        assertEquals(1, count("id=?", pending));

        // a group's clear with no sort column still sends its backup first
        t.send("request", "clearJournal", "target", "group", "groupId", g1, "from", "01/01/2000", "to", "31/12/2099");
        // After the first clear only s2 has a finished attempt, so s2 fills the first data row of
        // the group backup.
        assertEquals("Фамилия s2", cells(xls().getRow(1)).get(1));
        t.send("request", "getDate");
        t.readJson("getDate_ans");
        assertEquals(0, count("assignment_status='finished' AND id_users=?", s2));
    }

    // ---- helpers

    /** A finished assignment of the student with the lessons' percents in its journal. */
    private void finished(int student, int p11, int p12) throws Exception {
        // end_time is the database's date('now'), the same date that today() formats for
        // comparison.
        int atu = sql("INSERT INTO assignments_to_users (id_users, id_assignments, id_groups, assignment_status, end_time, end_name, end_type)"
                + " VALUES (?, ?, ?, 'finished', date('now'), 'Контрольная', 'test')", student, ass, g1);
        // One journal row per lesson, each holding its percent as a quoted string inside a small
        // JSON object.
        sql("INSERT INTO journal (id_assignments_to_users, id_resources, id_custom_resources, end_swf_name, array) VALUES (?, 11, '', 'Урок 11', ?), (?, 12, '', 'Урок 12', ?)",
                atu, "{\"procent\":\"" + p11 + "\"}", atu, "{\"procent\":\"" + p12 + "\"}");
    }

    private Sheet xls() throws Exception {
        // The workbook arrives as the raw payload of a type 5 frame.
        TestClient.Frame f = t.readFrame();
        assertEquals(5, f.type);
        // Parses the bytes as an HSSF (.xls) workbook and returns the first sheet.
        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(f.data))) {
            return book.getSheetAt(0);
        }
    }

    private static List<String> cells(Row row) {
        List<String> values = new ArrayList<>();
        // Every cell is read as a string, so a numeric cell, for example a percent sent as a
        // number, would throw instead of comparing.
        row.forEach(c -> values.add(c.getStringCellValue()));
        return values;
    }

    private static String today() throws Exception {
        // Today's date as dd/MM/yyyy from the database's clock, the same clock date('now') used
        // when seeding.
        return (String) query("SELECT strftime('%d/%m/%Y', 'now')");
    }

    private int count(String where, Object param) throws Exception {
        // The where fragment is pasted into the query, and only param is bound.
        return ((Number) query("SELECT count(*) FROM assignments_to_users WHERE " + where, param)).intValue();
    }
}
