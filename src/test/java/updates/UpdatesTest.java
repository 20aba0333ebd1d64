/*
 * Runs the Updates tab's install flow end to end against a local HTTP server started once for the
 * class. That server serves files from a temporary folder: the update list copied from
 * stubs/updates, a disc database built from its SQL, and files the tests write there. For the
 * button tests, pressUpdatesButton points PATH, server.properties and the updateUrl property at
 * the fixture's server and the HTTP server. It then clicks the button, closes each dialog shown
 * and waits until the tree file is rewritten. Checks then read the products, resources and keyword
 * tables, bin/ and updates/, the tree file and the paths requested. tearDown puts
 * server.properties, PATH, updateUrl and the form's panel back.
 */
package updates;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import meltanex.Checker;
import meltanex.MultiServerForm;
import meltanex.Props;
import meltanex.ServerFixture;
import meltanex.TestClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Updates tab (JOBS.md 7): the update list and the disc database come from the stand-in in
 * stubs/updates (its list and its SQL), served over HTTP from inside the test; the disc is
 * installed by EgeManager, EgeUpdatePacket, DiscInstaller and FirstPage, which logs in to the
 * fixture's server as installer.
 */
class UpdatesTest {
    /**
     * Relative to the working folder the tests run in.
     */
    private static final String STUBS = "../../stubs/updates/";
    private static final String MATH_2025 = "ЕГЭ Математика 2025";
    private static final String MATH_2026 = "ЕГЭ Математика 2026";
    /**
     * Rewritten at the end of the install; treeBuilt compares its modification time with the
     * form's lastTreeUpdate.
     */
    private static final File TREE = new File("tree");
    private static HttpServer http;
    private static Path www;
    /**
     * The HTTP handler thread appends while the test thread reads it; it is cleared before each
     * test.
     */
    private static final List<String> requested = new CopyOnWriteArrayList<>();

    private MultiServerForm form;
    private byte[] serverProperties;
    /**
     * The value before any test changed it, put back in tearDown.
     */
    private final String updateUrl = Props.getString("updateUrl", "");

    @BeforeAll
    static void startUpdateServer() throws Exception {
        www = Files.createTempDirectory("updates-www");
        Files.copy(new File(STUBS + "updates.txt").toPath(), www.resolve("updates.txt"));
        String sql = Files.readString(new File(STUBS + "ege_math_2026.sql").toPath(), StandardCharsets.UTF_8);
        // Builds the served disc as an SQLite file from the stub's SQL text.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + www.resolve("ege_math_2026.db"));
                Statement st = c.createStatement()) {
            st.executeUpdate(sql);
        }
        // Port 0 lets the system pick a free port, which url() reads back.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            requested.add(ex.getRequestURI().getPath());
            // The request path without its leading "/" is resolved inside the served folder.
            File f = www.resolve(ex.getRequestURI().getPath().substring(1)).toFile();
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            boolean cut = f.getName().startsWith("cut_");
            // With HttpServer a length of 0 means chunked and -1 no body: "cut_" files get 0 so
            // the client cannot know the size, a missing or empty file gets -1, and others their
            // exact length.
            ex.sendResponseHeaders(f.isFile() ? 200 : 404, cut ? 0 : body.length == 0 ? -1 : body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            if (cut) { // a download broken off: the connection drops before the end of the file
                os.flush();
                // Throwing after the flush makes the server abort the exchange, so the client sees
                // only part of the file.
                throw new IOException("connection lost");
            }
            os.close();
        });
        http.start();
    }

    @AfterAll
    static void stopUpdateServer() throws Exception {
        http.stop(0);
        ServerFixture.deleteTree(www.toFile());
    }

    @BeforeEach
    void setUp() throws Exception {
        // The form is kept so that its fields can be set, read and reset.
        form = ServerFixture.start();
        requested.clear();
    }

    @AfterEach
    void tearDown() throws Exception {
        // Null when the test never pressed the button and so never overwrote the file.
        if (serverProperties != null) {
            Files.write(new File("server.properties").toPath(), serverProperties);
        }
        MultiServerForm.PATH = "";
        Props.getProps().setProperty("updateUrl", updateUrl);
        ServerFixture.set(form, "panel", null);
    }

    @Test
    void updatesButtonInstallsOnlyTheNewerDisc() throws Exception {
        // "ЕГЭ Математика 2025" installed, sharing one file with the 2026 disc
        ServerFixture.sql("INSERT INTO products (product, status) VALUES (?, ?)", MATH_2025, new byte[] {0});
        // The shared file's hash is the MD5 hex of the 2025 disc's name.
        int shared = ServerFixture.sql("INSERT INTO resources (filename, hash) VALUES ('ege_math_common_tasks.swf', ?)", hash(MATH_2025));
        ServerFixture.sql("INSERT INTO resources_info (id_resources, grade, subject, chapter, theme, lesson, filename, answers_count, active, theme_arrange, lesson_arrange)"
                + " VALUES (?, '11', 'Математика', ?, 'Алгебра', 'Общие задания 2025', 'ege_math_common_tasks.swf', 3, 'active', 1, 1)", shared, MATH_2025);
        int functions = ServerFixture.sql("INSERT INTO keywords (keyword) VALUES ('функции')");

        // the install folder given without a trailing separator
        assertEquals(List.of(), pressUpdatesButton("updates.txt", ""));

        // only the newer year of the installed disc is downloaded
        assertEquals(List.of("/updates.txt", "/ege_math_2026.db"), requested);
        assertTrue(new File("updates/ege_math_2026.db").isFile());
        // its lessons of grades 10 and 11, not activated, the shared file kept under its id
        assertEquals(3, n("SELECT count(*) FROM resources_info WHERE chapter=? AND active='deactivated'", MATH_2026));
        // The shared file is not duplicated: the 2026 lesson reuses the existing row.
        assertEquals(1, n("SELECT count(*) FROM resources WHERE filename='ege_math_common_tasks.swf'"));
        assertEquals(shared, n("SELECT id_resources FROM resources_info WHERE chapter=? AND filename='ege_math_common_tasks.swf'", MATH_2026));
        long algebra = n("SELECT id_resources FROM resources_info WHERE chapter=? AND filename='ege_math_2026_algebra.swf'", MATH_2026);
        // Installed files live under bin/<MD5 of the disc name>/<resource id>/, next to a ".t"
        // file.
        File dir = new File("bin/" + hash(MATH_2026) + "/" + algebra);
        assertArrayEquals(hex("4657530A1100000000001801004000000001"), Files.readAllBytes(new File(dir, "ege_math_2026_algebra.swf").toPath()));
        assertArrayEquals(hex("FFD8FFD901"), Files.readAllBytes(new File(dir, "ege_math_2026_algebra.swf.t").toPath()));
        // The shared file is placed under the new disc's folder but keeps its old id.
        assertTrue(new File("bin/" + hash(MATH_2026) + "/" + shared + "/ege_math_common_tasks.swf").isFile());
        // keywords: a known one reused, a new one created, both bound to the lesson
        assertEquals(1, n("SELECT count(*) FROM keywords WHERE keyword='функции'"));
        // Two links: to the existing "функции" row and to the "уравнения" row the install created.
        assertEquals(2, n("SELECT count(*) FROM keywords_to_resources WHERE id_resources=? AND id_keywords IN (?, (SELECT id FROM keywords WHERE keyword='уравнения'))", algebra, functions));
        // the disc's own status (no licence), its activation button, the tree without its lessons
        assertArrayEquals("no licence".getBytes(StandardCharsets.UTF_8), (byte[]) ServerFixture.query("SELECT status FROM products WHERE product=?", MATH_2026));
        assertEquals("активировать " + MATH_2026, form.getButtonByDiscName(MATH_2026).getText());
        String tree = Files.readString(TREE.toPath(), StandardCharsets.UTF_8);
        assertTrue(tree.contains("Общие задания 2025"), tree);
        assertFalse(tree.contains("Уравнения 2026"), tree);
        assertFalse(tree.contains("Планиметрия 2026"), tree);
        // The lock is gone once the install is done.
        assertFalse(new File("installer.lock").exists());
    }

    @Test
    void discsThatFailToDownloadOrOpenAreSkippedAndTheServerComesBack() throws Exception {
        // The teacher is used to check that the server keeps serving while and after the install
        // runs.
        ServerFixture.addUser("t1", "teacher");
        for (String product : new String[] {"ЕГЭ Физика 2025", "ЕГЭ Химия 2025", "ЕГЭ Информатика 2025", "ЕГЭ Биология 2025", MATH_2025}) {
            ServerFixture.sql("INSERT INTO products (product, status) VALUES (?, ?)", product, new byte[] {0});
        }
        // Физика 2026 is not on the update server (404), Химия 2026 is not a database, Информатика 2026 breaks
        // off halfway, Биология 2026 has a lesson without an answers count
        Files.writeString(www.resolve("chemistry.db"), "not a database\n".repeat(100), StandardCharsets.UTF_8);
        byte[] disc = Files.readAllBytes(www.resolve("ege_math_2026.db"));
        // Half of a valid disc served under the "cut_" prefix, so the transfer breaks off.
        Files.write(www.resolve("cut_informatics.db"), Arrays.copyOf(disc, disc.length / 2));
        Files.copy(www.resolve("ege_math_2026.db"), www.resolve("biology.db"));
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + www.resolve("biology.db")); Statement st = c.createStatement()) {
            // Lesson id 3 gets a NULL answers count, which makes its install fail with a
            // NullPointerException.
            st.executeUpdate("UPDATE resources_info SET chapter='ЕГЭ Биология 2026', answers_count=CASE id WHEN 3 THEN NULL ELSE answers_count END");
        }
        // One "disc name|file" line per disc; math 2026 is last so the test can check it still
        // installs after four failures.
        Files.writeString(www.resolve("failing.txt"), "ЕГЭ Физика 2026|ege_phys_2026.db\nЕГЭ Химия 2026|chemistry.db\n"
                + "ЕГЭ Информатика 2026|cut_informatics.db\nЕГЭ Биология 2026|biology.db\n" + MATH_2026 + "|ege_math_2026.db\n", StandardCharsets.UTF_8);
        List<String> shown;
        try (TestClient teacher = new TestClient()) {
            assertEquals("approved", teacher.login("t1", "teacher").get("answer"));
            // The teacher stays connected during the install; File.separator covers the install
            // folder given with a trailing separator.
            shown = pressUpdatesButton("failing.txt", File.separator);
        }
        // each failed disc is reported, none of its rows kept
        assertEquals(4, shown.size(), shown.toString());
        assertTrue(shown.get(0).contains("not downloaded: ege_phys_2026.db"), shown.get(0));
        assertTrue(shown.get(1).contains("not a database"), shown.get(1));
        assertTrue(shown.get(2).contains("not downloaded: cut_informatics.db"), shown.get(2));
        assertTrue(shown.get(3).contains("NullPointerException"), shown.get(3));
        // Each file is asked for once, in list order, including after each failure.
        assertEquals(List.of("/failing.txt", "/ege_phys_2026.db", "/chemistry.db", "/cut_informatics.db", "/biology.db", "/ege_math_2026.db"), requested);
        assertEquals(0, n("SELECT count(*) FROM products WHERE product LIKE '%2026' AND product<>?", MATH_2026));
        assertEquals(0, n("SELECT count(*) FROM resources_info WHERE chapter='ЕГЭ Биология 2026'"));
        for (String failed : new String[] {"ЕГЭ Физика 2026", "ЕГЭ Химия 2026", "ЕГЭ Информатика 2026", "ЕГЭ Биология 2026"}) {
            assertNull(form.getButtonByDiscName(failed));
        }
        assertEquals(3, n("SELECT count(*) FROM resources_info WHERE chapter=? AND active='deactivated'", MATH_2026));
        assertFalse(new File("installer.lock").exists());
        // A new login after the install shows the server accepts clients again.
        try (TestClient teacher = new TestClient()) {
            assertEquals("approved", teacher.login("t1", "teacher").get("answer"));
        }
    }

    @Test
    void onlyANewerYearOfAnInstalledExamDiscIsOffered() throws Exception {
        for (String product : new String[] {MATH_2025, "ГИА Русский язык 2024", "Физика 7 класс"}) {
            ServerFixture.sql("INSERT INTO products (product, status) VALUES (?, ?)", product, new byte[] {0});
        }
        // Only the two entries that are newer years of an installed exam name pass: same or older
        // years, a disc not installed, a product whose installed name has no year, a name without
        // year and an empty line are all dropped.
        Files.writeString(www.resolve("list.txt"), String.join("\n", MATH_2026 + "|a.db", MATH_2025 + "|b.db",
                "ЕГЭ Математика 2024|c.db", "ЕГЭ Физика 2026|d.db", "ГИА Русский язык 2025|e.db",
                "Физика 7 класс 2026|f.db", "ЕГЭ Математика|g.db", ""), StandardCharsets.UTF_8);
        assertEquals(List.of(MATH_2026, "ГИА Русский язык 2025"), offered(url("list.txt")));

        // nothing newer, or no list at all: no updates
        Files.writeString(www.resolve("list.txt"), MATH_2025 + "|b.db\nЕГЭ Физика 2026|d.db\n", StandardCharsets.UTF_8);
        assertEquals(List.of(), offered(url("list.txt")));
        // A list the server answers with 404 gives no updates rather than an error.
        assertEquals(List.of(), offered(url("missing.txt")));
    }

    @Test
    void updatesTabShowsOnlyWhileAnExamDiscIsInstalled() throws Exception {
        JTabbedPane tabs = new JTabbedPane();
        ServerFixture.set(form, "tabbedPane", tabs);
        // A fresh tab pane and panel go in through reflection, so the toggle's effect can be read
        // from tabs alone.
        ServerFixture.set(form, "updatePanel", new UpdatePanel());
        ServerFixture.sql("INSERT INTO products (product, status) VALUES ('Физика 7 класс', ?)", new byte[] {0});
        // With only a product named without an exam year, the tab stays away.
        form.toggleUpdatePanelTab();
        assertEquals(-1, tabs.indexOfTab("Обновления"));
        // A product named like "ГИА … 2024" makes the tab appear, and deleting it takes the tab
        // away again.
        int id = ServerFixture.sql("INSERT INTO products (product, status) VALUES ('ГИА Русский язык 2024', ?)", new byte[] {0});
        form.toggleUpdatePanelTab();
        assertTrue(tabs.indexOfTab("Обновления") >= 0);
        ServerFixture.sql("DELETE FROM products WHERE id=?", id);
        form.toggleUpdatePanelTab();
        assertEquals(-1, tabs.indexOfTab("Обновления"));
    }

    /**
     * Presses the Updates tab's button as from the program's folder (PATH: the folder and pathEnd, and server.properties giving
     * the server's port), presses OK on every dialog shown, waits for the rebuilt tree; gives the dialogs' messages.
     */
    private List<String> pressUpdatesButton(String list, String pathEnd) throws Exception {
        // The flow takes the working folder as the program's folder; pathEnd tests it with and
        // without a separator.
        MultiServerForm.PATH = new File("").getAbsolutePath() + pathEnd;
        // The original bytes are kept for tearDown to write back.
        serverProperties = Files.readAllBytes(new File("server.properties").toPath());
        Files.writeString(new File("server.properties").toPath(),
                new String(serverProperties, StandardCharsets.UTF_8).replaceAll("(?m)^port=.*$", "port=" + ServerFixture.port()));
        Props.getProps().setProperty("updateUrl", url(list));
        ServerFixture.set(form, "panel", new JPanel());
        Constructor<Checker> checker = Checker.class.getDeclaredConstructor();
        checker.setAccessible(true);
        // A Checker made through its non-public no-arg constructor goes into the form.
        ServerFixture.set(form, "checker", checker.newInstance());
        ServerFixture.deleteTree(new File("updates"));
        // Earlier downloads and installed files are removed so each press starts empty.
        ServerFixture.deleteTree(new File("bin"));

        ((JButton) ServerFixture.get(new UpdatePanel(), "checkButt")).doClick();
        List<String> shown = new ArrayList<>();
        // The wait gives up after 15 seconds; the assertion after the loop then fails.
        long end = System.currentTimeMillis() + 15000;
        while (!treeBuilt(TREE) && System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    // Each dialog's first component is taken as its JOptionPane, and its message
                    // is recorded.
                    shown.add(String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()));
                    // The dialog is closed on the event thread and the loop goes on polling.
                    SwingUtilities.invokeAndWait(w::dispose);
                }
            }
            Thread.sleep(50);
        }
        assertTrue(treeBuilt(TREE), "tree rebuilt after the install");
        return shown;
    }

    private static List<String> offered(String url) {
        // EgeManager runs without a form here, only loading and analysing the list at the given
        // URL.
        EgeManager m = new EgeManager(null);
        m.loadUpdatesInfo(url);
        m.analyseUpdatesInfo();
        if (!m.hasUpdates()) {
            return List.of();
        }
        // Each update is read as an AbstractUpdatePacket to give its disc name, in the manager's
        // order.
        return m.getUpdates().stream().map(u -> ((AbstractUpdatePacket) u).getDiscName()).collect(Collectors.toList());
    }

    /** The last step of the flow: the database reopened and the tree file written from it. */
    private boolean treeBuilt(File tree) throws Exception {
        // The tree counts as built once the file's modification time equals the form's
        // lastTreeUpdate value.
        return tree.exists() && ServerFixture.get(form, "lastTreeUpdate").equals(tree.lastModified());
    }

    private static String url(String file) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + file;
    }

    private static long n(String sql, Object... params) throws Exception {
        return ((Number) ServerFixture.query(sql, params)).longValue();
    }

    private static String hash(String s) throws Exception {
        // MD5 of the UTF-8 bytes as lowercase hex; BigInteger's toString drops leading zeros, so a
        // digest starting with 0 gives fewer than 32 digits.
        return new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))).toString(16);
    }

    private static byte[] hex(String s) {
        // Turns hex text into the expected file bytes.
        return HexFormat.of().parseHex(s);
    }
}
