/*
 * Drives the server window's building blocks on the fixture's form, whose constructor never runs:
 * Checker's startup passes over examen.db, the rebuild of the tree file, the About and Activations
 * panels, the activation and deactivation dialogs, the update check and the tray menu listeners.
 * Private methods are reached through reflection with call, Swing components are found by walking
 * container trees, and results that come from other threads are polled with await, which
 * ServerThreadsTest uses too. Dialogs opened with invokeLater are answered from the test thread by
 * waiting for a showing JOptionPane and clicking its first button.
 */
package meltanex;

import static meltanex.ServerFixture.addUser;
import static meltanex.ServerFixture.get;
import static meltanex.ServerFixture.query;
import static meltanex.ServerFixture.set;
import static meltanex.ServerFixture.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import updates.UpdatePanel;

/**
 * The parts of the window that the form's constructor builds after the licence check, run on
 * the real classes: startup checks, About and Activations tabs, their dialogs, the tray menu.
 */
class ServerWindowTest {
    /** Form fields these tests change; put back so other test classes see the fixture's form as it was. */
    private static final String[] FIELDS = {"panel", "checker", "currentTeachersCountLab", "currentStudentsCountLab", "lastTreeUpdate"};
    /**
     * The fixture's shared form; its fields in FIELDS are changed per test and put back in
     * restore.
     */
    private MultiServerForm form;
    /**
     * Holds the values of FIELDS in the same order, so index i pairs with FIELDS[i].
     */
    private final List<Object> saved = new ArrayList<>();
    /**
     * Folders created under custom and bin, deleted after each test with all they hold.
     */
    private final List<File> made = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        form = ServerFixture.start();
        // JUnit creates a new test instance for each test method, so saved starts empty here and
        // ends up with exactly one value per entry in FIELDS.
        for (String f : FIELDS) {
            saved.add(get(form, f));
        }
        set(form, "checker", new Checker());
    }

    @AfterEach
    void restore() throws Exception {
        for (int i = 0; i < FIELDS.length; i++) {
            set(form, FIELDS[i], saved.get(i));
        }
        made.forEach(ServerFixture::deleteTree);
    }

    @Test
    void startupChecksResetAssignmentsDropLostResourcesAndBuildTree() throws Exception {
        int teacher = addUser("t", "teacher");
        int student = addUser("s", "student");
        int ass = sql("INSERT INTO assignments (id_users, name, state) VALUES (?, 'Задание', 'active')", teacher);
        int running = sql("INSERT INTO assignments_to_users (id_users, id_assignments, assignment_status) VALUES (?, ?, 'active')", student, ass);
        int done = sql("INSERT INTO assignments_to_users (id_users, id_assignments, assignment_status) VALUES (?, ?, 'finished')", student, ass);
        int kept = sql("INSERT INTO custom_resources (id_users, custom_resource_lesson, published) VALUES (?, 'есть', 'true')", teacher);
        int lost = sql("INSERT INTO custom_resources (id_users, custom_resource_lesson, published) VALUES (?, 'нет', 'true')", teacher);
        // Resource kept has its custom folder on disk, while lost has none (its folder is deleted
        // below), which is what the lost-resources check looks for.
        File keptDir = new File("custom", String.valueOf(kept));
        keptDir.mkdirs();
        made.add(keptDir);
        ServerFixture.deleteTree(new File("custom", String.valueOf(lost)));
        resource("Алгебра", "Урок 1", "active");
        resource("Снятый диск", "Урок 2", "deactivated");
        resource("Удалённый диск", "Урок 3", "deleted");
        // A fresh Checker runs the two startup passes directly, as the form's constructor would
        // after the licence check.
        Checker checker = new Checker();
        checker.checkUnfinishedAssignments();
        checker.checkLostSharedCustomResources();
        form.createDefaultTree();
        // An assignment left active is reset to pending, while a finished one is left as it is.
        assertEquals("pending", query("SELECT assignment_status FROM assignments_to_users WHERE id=?", running));
        assertEquals("finished", query("SELECT assignment_status FROM assignments_to_users WHERE id=?", done));
        assertNotNull(query("SELECT id FROM custom_resources WHERE id=?", kept));
        assertNull(query("SELECT id FROM custom_resources WHERE id=?", lost));

        // The tree is written as a file named tree in the working directory.
        File tree = new File("tree");
        String xml = Files.readString(tree.toPath());
        // Only chapters whose rows are active appear; deactivated and deleted ones are left out.
        assertTrue(xml.contains("Алгебра") && xml.contains("Урок 1"), xml);
        assertFalse(xml.contains("Снятый") || xml.contains("Удалённый"), xml);
        // The file's modification time is recorded both in the system table and on the form.
        assertEquals(tree.lastModified(), ((Number) query("SELECT tree_update_date FROM system")).longValue());
        assertEquals(tree.lastModified(), form.getLastTreeUpdate());

        // a tree newer than the date in the database is kept; a newer date rebuilds it
        resource("Геометрия", "Урок 4", "active");
        // With the file at time T, a stored date of T-1000 leaves the file as it is, so the new
        // chapter is missing; T+1000 makes the file older than the database, and the rebuild adds
        // it.
        MultiServerForm.dm.setTreeLastModifiedDate(tree.lastModified() - 1000);
        form.createDefaultTree();
        assertFalse(Files.readString(tree.toPath()).contains("Геометрия"));
        MultiServerForm.dm.setTreeLastModifiedDate(tree.lastModified() + 1000);
        form.createDefaultTree();
        assertTrue(Files.readString(tree.toPath()).contains("Геометрия"));
    }

    @Test
    void aboutPanelShowsServerAddressesAndUsersAgainstLimits() throws Exception {
        // Two teachers and no student limit: 0 is shown as неограничено rather than a number.
        ServerFixture.setUserLimits(2, 0);
        addUser("t1", "teacher");
        addUser("s1", "student");
        addUser("s2", "student");
        // The labels are read in component order: host name, addresses, teacher count, student
        // count.
        List<String> labels = texts((JPanel) call("createAboutPanel"), JLabel.class);
        assertEquals("сервер: " + InetAddress.getLocalHost().getHostName(), labels.get(0));
        // Only the part from the first parenthesis on is checked, which holds the list of
        // addresses.
        String allIps = labels.get(1).substring(labels.get(1).indexOf('('));
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(n.getInetAddresses())) {
                // Every IPv4 address of every interface must be listed and no IPv6 address may be.
                assertEquals(a instanceof Inet4Address, allIps.contains(a.getHostAddress()), allIps + " / " + a);
            }
        }
        assertEquals("учителей: 1 / 2", labels.get(2));
        assertEquals("учеников: 2 / неограничено", labels.get(3));

        try (TestClient admin = new TestClient()) {
            admin.adminLogin("admin", "admin");
            // Adds a second teacher through the admin protocol, as a connected client would.
            admin.send("request", "addNewUser", "userLogin", "t2", "userPass", "pw", "userName", "Имя",
                    "userSurname", "Фамилия", "userPatronymic", "Отчество", "userType", "teacher");
            // A positive int reply means the user was added.
            assertTrue(admin.in.readInt() > 0);
            JLabel teachers = (JLabel) get(form, "currentTeachersCountLab");
            // The label is updated from the server's side of the connection, so the test polls
            // until it reads 2 / 2.
            await(() -> teachers.getText().equals("учителей: 2 / 2"));
        }
    }

    @Test
    void activationsPanelHasServerButtonAndButtonsForInstalledDiscs() throws Exception {
        // Диск А has its bin folder and Диск Б has none, so only the first counts as installed.
        disc("Диск А", true);
        disc("Диск Б", false);
        resource("Алгебра", "Урок 1", "active");
        form.createDefaultTree();
        // Before the panel is built, the active lesson of Диск А is in the tree.
        assertTrue(Files.readString(new File("tree").toPath()).contains("Диск А"));

        // Building the panel also checks each disc's stored status against the key; since no key
        // opens it, both discs are set to deactivated and the tree is rebuilt without them.
        JPanel panel = (JPanel) call("generateActivateButtons");
        // Only the server button and the installed disc get buttons; Диск Б without a folder gets
        // none.
        assertEquals(List.of("деактивировать сервер", "активировать Диск А"), texts(panel, AbstractButton.class));
        assertEquals("deactivated", query("SELECT active FROM resources_info WHERE chapter='Диск А'"));
        assertEquals("deactivated", query("SELECT active FROM resources_info WHERE chapter='Диск Б'"));
        String xml = Files.readString(new File("tree").toPath());
        assertTrue(xml.contains("Алгебра") && !xml.contains("Диск А") && !xml.contains("Диск Б"), xml);

        // what Pinger does when the activation server refuses a disc: its button offers activation again
        form.addButton("Диск В", "деактивировать");
        form.changeDiscButton("Диск В", "активировать");
        AbstractButton b = form.getButtonByDiscName("Диск В");
        assertEquals("активировать Диск В", b.getText());
        // Exactly one listener after the change shows that the old action was replaced rather than
        // added to.
        assertEquals(1, b.getActionListeners().length);
        assertEquals("ActivateAction", b.getActionListeners()[0].getClass().getSimpleName());
    }

    @Test
    void deactivateServerWithoutKeyAndDiscActivationWithWrongKey() throws Exception {
        disc("Диск А", true);
        // A showable window is needed here, since the fixture's form cannot show dialogs.
        MultiServerForm window = windowForm();
        JPanel panel = (JPanel) call(window, "generateActivateButtons");
        // With no key in the preferences, deactivation can only end in the key failure dialog.
        assertNull(Checker.prefs.get("key", null));

        // invokeLater, because the click opens modal dialogs and invokeAndWait would block this
        // thread until they closed.
        SwingUtilities.invokeLater(button(panel, "деактивировать сервер")::doClick);
        // The confirmation is answered first, then the failure message that follows it.
        press(optionPane(Strings.getStr("deactivation_dialog")));
        press(optionPane(Strings.getStr("key_fail_dialog")));

        AbstractButton discButton = button(panel, "активировать Диск А");
        SwingUtilities.invokeLater(discButton::doClick);
        // The activation dialog opens as a separate showing window of type ActivationPanel.
        ActivationPanel dialog = await(() -> showing(ActivationPanel.class));
        assertTrue(texts(dialog, JLabel.class).contains(Strings.getStrF("activation_label_2", "Диск А")));
        // Typing and approving run on the event thread, so the wrong-key label is in place when
        // invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> {
            for (JTextField f : find(dialog, JTextField.class, x -> true)) {
                f.setText("ABCDE");
            }
            button(dialog, Strings.getStr("approve_label")).doClick();
        });
        assertTrue(texts(dialog, JLabel.class).contains(Strings.getStr("activation_message_wrong_key")));
        // Closing through a WINDOW_CLOSING event takes the same path as the user closing the
        // window.
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        // The dialog's parent frame must be disposed as well, not just hidden.
        await(() -> !dialog.isShowing() && !dialog.getParentFrame().isDisplayable());
        // A failed activation leaves the button and the stored state unchanged.
        assertEquals("активировать Диск А", discButton.getText());
        assertEquals("deactivated", query("SELECT active FROM resources_info WHERE chapter='Диск А'"));
        window.dispose();
    }

    @Test
    void updatesButtonSaysWhenThereIsNoUpdate() throws Exception {
        MultiServerForm window = windowForm();
        // The original address is saved so that the finally can put it back.
        String updateUrl = Props.getString("updateUrl", "");
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // Nothing listens on this freed port, so fetching the update list fails and the no-updates
        // dialog is expected.
        Props.setAppProperty("updateUrl", "http://127.0.0.1:" + closed + "/updates.txt");
        // For the duration of the check, mainLink points to the showable window; the finally
        // points it back to the fixture's form.
        MultiServerForm.mainLink = window;
        try {
            SwingUtilities.invokeLater(((AbstractButton) get(new UpdatePanel(), "checkButt"))::doClick);
            press(optionPane(Strings.getStr("no_ege_updates_found_dialog")));
        } finally {
            MultiServerForm.mainLink = form;
            Props.setAppProperty("updateUrl", updateUrl);
            window.dispose();
        }
    }

    @Test
    void trayMenuSelectsTabsAndBuildLabelComesFromVersionFile() throws Exception {
        MultiServerForm window = windowForm();
        // Tabs are built by hand: About at index 0, Activations at index 1.
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(Strings.getStr("about_tab"), (JPanel) call(window, "createAboutPanel"));
        tabs.addTab(Strings.getStr("activations_tab"), new JScrollPane((JPanel) call(window, "generateActivateButtons")));
        set(window, "tabbedPane", tabs);
        // the tray menu items are the constructor's anonymous listeners: $4 About, $5 Activations ($3 Exit ends the JVM)
        for (int item : new int[] {5, 4}) {
            // The anonymous classes are numbered in the order they are declared, so the numbers
            // pick out the menu items.
            Class<?> c = Class.forName("meltanex.MultiServerForm$" + item);
            // A non-null enclosing constructor confirms that the class was declared inside the
            // form's constructor.
            assertNotNull(c.getEnclosingConstructor());
            // An anonymous inner class's constructor takes its enclosing instance as the first
            // parameter.
            var ctor = c.getDeclaredConstructor(MultiServerForm.class);
            ctor.setAccessible(true);
            ActionListener listener = (ActionListener) ctor.newInstance(window);
            // The window is hidden first, so that seeing it visible afterwards shows that the
            // listener brought it back.
            SwingUtilities.invokeAndWait(() -> {
                window.setVisible(false);
                listener.actionPerformed(null);
            });
            // Item 4 selects tab 0 and item 5 selects tab 1.
            assertEquals(item == 4 ? 0 : 1, tabs.getSelectedIndex());
            assertTrue(window.isVisible());
        }
        SwingUtilities.invokeAndWait(window::dispose);

        // the build label the constructor writes: BUILD and the first 8 characters of HG
        ResourceBundle version = ResourceBundle.getBundle("version");
        String hash = version.getString("HG").substring(0, 8);
        assertEquals("сборка " + version.getString("BUILD") + " (" + hash + ")",
                String.format(Strings.getStr("build_label"), version.getString("BUILD"), hash));
    }

    /** A form whose JDialog part is built (it can be shown) but whose own constructor, with the licence check, never runs. */
    @SuppressWarnings("restriction")
    private MultiServerForm windowForm() throws Exception {
        // Only JDialog's no-argument constructor runs, so the window can be shown, and the form's
        // own fields are set below.
        MultiServerForm w = (MultiServerForm) sun.reflect.ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(MultiServerForm.class, JDialog.class.getDeclaredConstructor()).newInstance();
        set(w, "server", form.getServer());
        set(w, "checker", new Checker());
        set(w, "shortKey", ServerFixture.SHORT_KEY);
        return w;
    }

    /** An installed disc: products row (status that no key opens), one active lesson, and its bin/ folder if asked. */
    private void disc(String name, boolean folder) throws Exception {
        // The status bytes are plain text that no key opens, so the panel will deactivate the
        // disc.
        sql("INSERT INTO products (product, status) VALUES (?, ?)", name, "не ключ".getBytes("UTF-8"));
        resource(name, "Урок диска", "active");
        // The folder name is the MD5 of the name's UTF-8 bytes in hex, as BigInteger prints it
        // with no leading zeros.
        String hash = new BigInteger(1, MessageDigest.getInstance("MD5").digest(name.getBytes("UTF-8"))).toString(16);
        File dir = new File("bin", hash);
        if (folder) {
            dir.mkdirs();
            made.add(dir);
        } else {
            ServerFixture.deleteTree(dir);
        }
    }

    private static void resource(String chapter, String lesson, String active) throws Exception {
        // Every row shares resource id 1, grade, subject and theme; only chapter, lesson and state
        // differ.
        sql("INSERT INTO resources_info (id_resources, grade, subject, chapter, theme, lesson, filename, answers_count, active,"
                + " theme_arrange, lesson_arrange) VALUES (1, '5', 'Математика', ?, 'Тема', ?, 'a.swf', 0, ?, 1, 1)",
                chapter, lesson, active);
    }

    private Object call(String method) throws Exception {
        return call(form, method);
    }

    private static Object call(MultiServerForm target, String method) throws Exception {
        // Only methods without parameters can be called this way.
        Method m = MultiServerForm.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /**
     * Depth-first search of all nested components; root itself is not tested.
     */
    private static <T> List<T> find(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type, test));
            }
        }
        return found;
    }

    /**
     * Each component found must be a JLabel or an AbstractButton, or the cast throws.
     */
    private static List<String> texts(Container root, Class<? extends Component> type) {
        List<String> texts = new ArrayList<>();
        for (Component c : find(root, type, x -> true)) {
            texts.add(c instanceof JLabel ? ((JLabel) c).getText() : ((AbstractButton) c).getText());
        }
        return texts;
    }

    private static AbstractButton button(Container root, String text) {
        // Throws IndexOutOfBoundsException if no button has this text.
        return find(root, AbstractButton.class, b -> text.equals(b.getText())).get(0);
    }

    /** The showing window of the given type, or null. */
    private static <T> T showing(Class<T> type) {
        // Returns the first match in Window.getWindows order, and null keeps await polling.
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return type.cast(w);
            }
        }
        return null;
    }

    /** Waits for a showing option pane with this message. */
    private static JOptionPane optionPane(String message) throws Exception {
        // Returning null until a matching pane is showing keeps await polling.
        return await(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    for (JOptionPane p : find((JDialog) w, JOptionPane.class, p -> message.equals(p.getMessage()))) {
                        return p;
                    }
                }
            }
            return null;
        });
    }

    /** Presses the first button (OK) of a dialog. */
    private static void press(JOptionPane pane) throws Exception {
        // The first button found depth-first is taken; for a plain message dialog it is OK.
        SwingUtilities.invokeAndWait(find(pane, AbstractButton.class, b -> true).get(0)::doClick);
    }

    /** Polls until the call gives a non-null value other than false (10 s at most). */
    static <T> T await(Callable<T> condition) throws Exception {
        // The deadline is 10 s after the first call; conditions are polled every 20 ms, and null
        // or false keeps waiting.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
