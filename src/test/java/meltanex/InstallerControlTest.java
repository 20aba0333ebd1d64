/*
 * Drives a running server through the disc installer's ConnectionToServer client and checks the
 * results on TestClient sockets, in the database and in the form's Swing state. The tests cover
 * login, stop and start, adding a disc button and clearing clients. Each test starts from
 * ServerFixture.start(). A stop request leaves MultiServerForm.dm null, so the after-each hook
 * reopens it and the next start has a connection to close. Server work finishes after the request
 * returns, so its effects are polled through await for about five seconds before being asserted.
 */
package meltanex;

import static meltanex.ServerFixture.addUser;
import static meltanex.ServerFixture.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import updates.installer.ConnectionToServer;

/** The disc installer's requests to the running server (JOBS.md 24). */
class InstallerControlTest {
    /**
     * The form returned by the fixture; tests read its server's connected count and its disc
     * buttons through it.
     */
    private MultiServerForm form;

    @BeforeEach
    void setUp() throws Exception {
        form = ServerFixture.start();
    }

    /** A test that stopped the database leaves one for ServerFixture.start() to close. */
    @AfterEach
    void reopen() {
        // Reopens only when a stop left no manager; in every other case the connection the fixture
        // opened is left alone.
        if (MultiServerForm.dm == null) {
            MultiServerForm.dm = new DbManager();
            MultiServerForm.dm.openConnection("examen.db");
        }
    }

    /**
     * Polls up to 200 times, 25 ms apart, which is about five seconds, then asserts once more. A
     * condition that turns true during the last sleep still passes, and one that never does fails
     * as a plain assertion.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Discards any frames the server sent before closing, and passes only once a read fails with
     * IOException, which is how a dropped connection shows on the client.
     */
    private static void assertDropped(TestClient c) {
        assertThrows(IOException.class, () -> {
            while (true) {
                c.readFrame();
            }
        });
    }

    /**
     * Each call opens a separate installer connection on the fixture's port, so two calls give two
     * independent sessions.
     */
    private static ConnectionToServer installer() {
        ConnectionToServer conn = new ConnectionToServer(ServerFixture.port());
        conn.connect();
        return conn;
    }

    @Test
    void installerLogsInOnce() throws Exception {
        // The first connection is never closed, so it still holds the installer session when the
        // second one logs in and is answered busy.
        ConnectionToServer first = installer();
        assertEquals("logged", first.loginToServer());
        assertEquals("busy", installer().loginToServer());
    }

    @Test
    void installerStopsAndStartsTheServer() throws Exception {
        // One active lesson with a known name, so the tree written after the restart can be
        // searched for it.
        sql("INSERT INTO resources_info (id_resources, grade, subject, chapter, theme, lesson, filename, active, theme_arrange, lesson_arrange) "
                + "VALUES (1, '5 класс', 'Физика', 'Диск', 'Тема', 'Урок про свет', 'a.swf', 'active', 1, 1)");
        addUser("t1", "teacher");
        // Captured before the stop, because dm itself becomes null and this object is the only way
        // to check that the old connection was closed.
        Connection db = MultiServerForm.dm.getConn();
        try (TestClient teacher = new TestClient()) {
            assertEquals("approved", teacher.login("t1", "teacher").get("answer"));
            ConnectionToServer conn = installer();
            assertEquals("logged", conn.loginToServer());
            conn.sendRequest("{\"request\":\"installerStopRequest\"}");
            assertDropped(teacher);
            // The stop is checked by its effects: the manager cleared and no client left
            // connected.
            await(() -> MultiServerForm.dm == null && form.getServer().getConnectedCount() == 0);
            assertTrue(db.isClosed());
        }
        // The old tree file is removed, so its reappearance shows that the start request wrote a
        // new one.
        File tree = new File("tree");
        tree.delete();
        installer().sendRequest("{\"request\":\"installerStartRequest\"}");
        await(tree::exists);
        assertNotNull(MultiServerForm.dm);
        // The file can exist before its content is complete, so the text is polled as well; read
        // yields empty bytes on an IOException instead of failing the poll.
        await(() -> new String(read(tree), StandardCharsets.UTF_8).contains("Урок про свет"));
        // The user added before the stop is still present, so the restart kept the stored rows.
        assertEquals(1, ServerFixture.query("SELECT COUNT(*) FROM users WHERE login='t1'"));
    }

    /**
     * Returns an empty array on IOException so that a tree file still being written does not abort
     * await.
     */
    private static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    @Test
    void installerAddsTheDiscButton() throws Exception {
        // generateActivateButtons is private, so it is called reflectively to build the panel that
        // disc buttons are added to before any request arrives.
        Method builder = MultiServerForm.class.getDeclaredMethod("generateActivateButtons");
        builder.setAccessible(true);
        JPanel panel = (JPanel) builder.invoke(form);
        ServerFixture.set(form, "checker", new Checker());
        String disc = "ЕГЭ 2025. Физика";
        ConnectionToServer conn = installer();
        // The identical add request is sent twice; the assertions expect one button with one
        // listener, so a repeated disc name adds nothing.
        for (int i = 0; i < 2; i++) {
            conn.sendRequest("{\"request\":\"installerAddButtonRequest\",\"discName\":\"" + disc + "\",\"discType\":\"активировать\"}");
        }
        assertEquals("logged", conn.loginToServer()); // answered after both requests are done
        JButton button = form.getButtonByDiscName(disc);
        assertEquals("активировать " + disc, button.getText());
        assertEquals(1, button.getActionListeners().length);
        assertEquals("ActivateAction", button.getActionListeners()[0].getClass().getSimpleName());
        assertEquals(3, panel.getComponentCount()); // deactivate-server button, strut, one disc button
    }

    @Test
    void clientsClearDisconnectsEveryone() throws Exception {
        addUser("t1", "teacher");
        try (TestClient teacher = new TestClient(); TestClient console = new TestClient()) {
            assertEquals("approved", teacher.login("t1", "teacher").get("answer"));
            console.adminLogin("admin", "admin");
            // No loginToServer precedes this request, so the clear is served on a bare installer
            // connection.
            installer().sendRequest("{\"request\":\"clientsClearRequest\"}");
            assertDropped(teacher);
            assertDropped(console);
            await(() -> form.getServer().getConnectedCount() == 0);
        }
        try (TestClient again = new TestClient()) { // the server and its database still serve
            assertEquals("approved", again.login("t1", "teacher").get("answer"));
        }
    }
}
