package meltanex;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.objenesis.ObjenesisStd;

/**
 * What a passed licence check leaves behind, set up for tests: the form (made without its
 * constructor, so no check runs), its real MultiServer on a free port, a short key and the
 * user limits it decodes, and examen.db built from the shipped schema in the working
 * directory (laid out like the install folder by the build).
 */
public final class ServerFixture {
    public static final String SHORT_KEY = "TSTKY";
    private static MultiServerForm form;

    private ServerFixture() {
    }

    /** Starts the server once for the test JVM and gives every caller a fresh examen.db. */
    public static synchronized MultiServerForm start() throws Exception {
        if (form == null) {
            Props.setAppProperty("port", String.valueOf(freePort()));
            // the licence server address (read once, as Checker loads): a free port on this machine
            Props.setAppProperty("activationUrl", "http://127.0.0.1:" + freePort() + "/activation/server.php");
            form = new ObjenesisStd().newInstance(MultiServerForm.class);
            MultiServerForm.mainLink = form;
            set(form, "shortKey", SHORT_KEY);
            freshDatabase();
            MultiServer server = new MultiServer();
            set(form, "server", server);
            server.start();
        } else {
            MultiServerForm.mainLink = form;
            form.getServer().disconnectAllClients();
            MultiServerForm.dm.connClose();
            freshDatabase();
        }
        return form;
    }

    private static void freshDatabase() throws Exception {
        for (String name : new String[] {"examen.db", "examen.db-wal", "examen.db-shm", "tree"}) {
            new File(name).delete();
        }
        createDatabase(new File("examen.db"));
        MultiServerForm.dm = new DbManager();
        MultiServerForm.dm.openConnection("examen.db");
        setUserLimits(0, 0);
    }

    /** Creates a database file from the shipped schema examen.sql. */
    public static void createDatabase(File file) throws Exception {
        String sql = new String(Files.readAllBytes(new File("examen.sql").toPath()), StandardCharsets.UTF_8);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
                Statement st = c.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    /** The licence data that the short key decodes: max teachers, max students (0 = no limit). */
    public static void setUserLimits(int teachers, int students) throws Exception {
        byte[] sys = new RC4(SHORT_KEY.getBytes()).encrypt((SHORT_KEY + "_" + teachers + "_" + students).getBytes());
        sql("DELETE FROM products WHERE product='meltaNex'");
        PreparedStatement ps = MultiServerForm.dm.getConn().prepareStatement("INSERT INTO products (product, sys) VALUES ('meltaNex', ?)");
        ps.setBytes(1, sys);
        ps.executeUpdate();
        ps.close();
    }

    public static int port() {
        return MultiServer.getPort();
    }

    /** Runs SQL with parameters on examen.db; returns the last inserted row id. */
    public static int sql(String sql, Object... params) throws Exception {
        Connection c = MultiServerForm.dm.getConn();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT last_insert_rowid()")) {
            return rs.getInt(1);
        }
    }

    /** The first column of the first row of a query, or null. */
    public static Object query(String sql, Object... params) throws Exception {
        try (PreparedStatement ps = MultiServerForm.dm.getConn().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    public static int addUser(String login, String type) throws Exception {
        return sql("INSERT INTO users (login, pass, name, surname, patronymic, type) VALUES (?, ?, ?, ?, ?, ?)",
                login, "pw", "Имя " + login, "Фамилия " + login, "Отчество", type);
    }

    /** A group owned by ownerId (0 = common group) holding the given users. */
    public static int addGroup(String name, int ownerId, int... userIds) throws Exception {
        int group = sql("INSERT INTO groups (group_name, group_type) VALUES (?, ?)", name, ownerId);
        for (int user : userIds) {
            sql("INSERT INTO users_to_groups (id_users, id_groups) VALUES (?, ?)", user, group);
        }
        return group;
    }

    /** Deletes a file or a folder with all it holds. */
    public static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        f.delete();
    }

    public static void set(Object target, String field, Object value) throws Exception {
        Field f = field(target.getClass(), field);
        f.set(target, value);
    }

    public static Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
