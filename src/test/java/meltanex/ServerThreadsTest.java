/*
 * Exercises the server's background threads against the shared fixture server and a fresh
 * examen.db: Backupper's rotating copies, ClientsWatcher removing dead connections, the locking
 * around the connections list, MultiServer freeing its port on stop, and Pinger's pacing while the
 * activation server cannot be reached. Private fields are changed through ServerFixture.set to
 * shorten periods or stop loops. Each started thread is stopped with its flag, an interrupt and a
 * bounded join, so no loop outlives its test. Backups are the files named backup_ in the working
 * directory and are removed before and after each test.
 */
package meltanex;

import static meltanex.ServerFixture.set;
import static meltanex.ServerWindowTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The server's own threads: backups, the clients watcher and the pinger. */
class ServerThreadsTest {
    private MultiServer server;

    @BeforeEach
    void start() throws Exception {
        // The fixture also disconnects every client and rebuilds examen.db when it is already
        // running, so each test starts with no connections.
        server = ServerFixture.start().getServer();
        // Leftover files from another run would break the exact counts asserted below.
        deleteBackups();
    }

    @AfterEach
    void cleanUp() {
        deleteBackups();
    }

    @Test
    void backupsFillUpThenOverwriteTheOldest() throws Exception {
        ServerFixture.addUser("saved", "teacher");
        Backupper backupper = new Backupper();
        set(backupper, "filesCount", 10);
        long past = System.currentTimeMillis() - 100000;
        // With ten slots, round r writes backup_((r-1)%10+1): rounds 1 to 10 fill backup_1 to
        // backup_10, round 11 goes back to backup_1, and round 23 gives 22%10+1 = 3, so backup_3
        // is written last.
        for (int round = 1; round <= 23; round++) {
            backupper.backup();
            File written = null;
            // The newest file by modification time is the one this round wrote, because every
            // earlier file was aged below.
            for (File f : backups()) {
                if (written == null || f.lastModified() > written.lastModified()) {
                    written = f;
                }
            }
            assertEquals("backup_" + ((round - 1) % 10 + 1), written.getName(), "round " + round);
            // age the file, so that the next one written is the newest whatever the clock's grain
            written.setLastModified(past + round * 1000L);
        }
        // Twenty-three rounds leave ten files, so old slots are reused rather than new names
        // added.
        assertEquals(10, backups().length);
        // The backup is itself a SQLite database, so the user inserted before the first round must
        // be found in it.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:backup_3");
                ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM users WHERE login='saved'")) {
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    void backupperWritesOnlyWhileNoClientIsConnected() throws Exception {
        Backupper backupper = new Backupper();
        set(backupper, "backupPeriod", 50L);
        // While this client is connected, 400 ms covers about eight 50 ms periods, and not one
        // backup may appear.
        try (TestClient client = new TestClient()) {
            await(() -> server.getConnectedCount() > 0);
            backupper.start();
            Thread.sleep(400);
            assertEquals(0, backups().length);
        }
        // The finally stops the thread even when a wait times out, so it cannot keep writing files
        // into later tests.
        try {
            await(() -> server.getConnectedCount() == 0);
            await(() -> backups().length > 0);
        } finally {
            backupper.setBackupping(false);
            backupper.interrupt();
            backupper.join(5000);
        }
    }

    @Test
    void watcherDropsConnectionWhoseThreadHasEnded() throws Exception {
        // Snapshot taken before connecting, so the new client's thread is the one entry not in it.
        List<MultiServerThread> before = new ArrayList<>(server.getConnections());
        try (TestClient client = new TestClient()) {
            // The lambda gives null until the new thread is listed, which keeps await polling.
            MultiServerThread conn = await(() -> server.getConnections().stream().filter(c -> !before.contains(c)).findFirst().orElse(null));
            // the thread leaves its loop at the next frame without taking itself off the list
            conn.setRunning(false);
            // An empty frame with code 0 serves as that next frame.
            client.sendFrame(0, new byte[0]);
            conn.join(5000);
            assertFalse(conn.isAlive());
            // The ended thread is still listed, so only the watcher started below can remove it.
            assertTrue(server.getConnections().contains(conn));

            ClientsWatcher watcher = new ClientsWatcher(server);
            watcher.start();
            try {
                await(() -> !server.getConnections().contains(conn));
                // A read of -1 is end of stream: the server side closed the socket when the
                // watcher dropped the connection.
                assertEquals(-1, client.in.read());
            } finally {
                set(watcher, "isWatching", false);
                watcher.interrupt();
                watcher.join(5000);
            }
        }
    }

    @Test
    void clientThreadListsItselfUnderTheServersLock() throws Exception {
        List<Boolean> lockHeld = new ArrayList<>();
        // The list is swapped while holding the server's monitor, so a connection thread cannot
        // add to the old list in the middle of the swap.
        synchronized (server) {
            // the same list from now on, noting for each add whether the adding thread holds the server's lock
            set(server, "connections", new ArrayList<MultiServerThread>(server.getConnections()) {
                @Override
                public boolean add(MultiServerThread client) {
                    lockHeld.add(Thread.holdsLock(server));
                    return super.add(client);
                }
            });
        }
        // Opening one client should cause exactly one add, which must be made by a thread holding
        // the server's lock.
        try (TestClient client = new TestClient()) {
            // By the time the getDate answer arrives, the connection is being served, so its add
            // has already happened.
            client.send("request", "getDate");
            client.readJson("getDate_ans");
            // Reading under the same lock the add held makes the recorded value visible to this
            // thread.
            synchronized (server) {
                assertEquals(List.of(true), lockHeld);
            }
        }
    }

    @Test
    void stoppedServerLetsGoOfItsPort() throws Exception {
        int port;
        // Closing the socket frees the port again, so the second server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        int fixturePort = ServerFixture.port();
        Props.setAppProperty("port", String.valueOf(port));
        MultiServer other;
        // Only the construction of other sees the temporary port; the finally puts the fixture's
        // value back even if the constructor throws.
        try {
            other = new MultiServer();
        } finally {
            Props.setAppProperty("port", String.valueOf(fixturePort));
        }
        other.start();
        other.stopServer();
        other.join(5000);
        assertFalse(other.isAlive());
        // Binding the same port again succeeds only if stopServer closed the listening socket;
        // otherwise this throws and fails the test.
        new ServerSocket(port).close();
    }

    @Test
    void pingerWaitsBetweenRoundsWhileActivationServerIsUnreachable() throws Exception {
        int closedPort;
        // Nothing listens on this freed port, so a connection through the proxy is refused
        // quickly.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // Checker.SERVER_URL is read once from activationUrl; every connection to it is sent to a closed local port
        URI activation = URI.create(Checker.SERVER_URL);
        AtomicInteger attempts = new AtomicInteger();
        ProxySelector old = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Other addresses go direct, so traffic outside the ping is not counted or
                // redirected.
                if (!uri.equals(activation)) {
                    return List.of(Proxy.NO_PROXY);
                }
                // Each time the activation URL is chosen for a connection, one ping attempt is
                // counted.
                attempts.incrementAndGet();
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        Pinger pinger = new Pinger();
        // The original pause is saved so that the finally can restore it for later tests.
        long sleepTime = (Long) ServerFixture.get(pinger, "SLEEP_TIME");
        set(pinger, "SLEEP_TIME", 200L);
        try {
            pinger.start();
            Thread.sleep(1000);
        } finally {
            set(pinger, "pinging", false);
            pinger.interrupt();
            pinger.join(5000);
            set(pinger, "SLEEP_TIME", sleepTime);
            ProxySelector.setDefault(old);
        }
        assertFalse(pinger.isAlive());
        // With 200 ms pauses, one second allows about five or six rounds; the range 2 to 10 allows
        // for scheduling but fails if the pinger retries with no pause at all.
        assertTrue(attempts.get() >= 2 && attempts.get() <= 10, "ping attempts in 1 s: " + attempts);
    }

    private static File[] backups() {
        // Only files in the working directory whose names start with backup_ are matched.
        return new File(".").listFiles((dir, name) -> name.startsWith("backup_"));
    }

    private static void deleteBackups() {
        for (File f : backups()) {
            f.delete();
        }
    }
}
