/*
 * Checks how the server answers media requests with typed binary frames: swf files as type 0,
 * thumbnails and icons as type 2 and flv video as type 4. Setup deletes the bin, custom and video
 * directories and a stray thumb.jpg, then logs a teacher in. The helpers write files where the
 * server reads them and insert the matching rows. Missing, deactivated or broken media are
 * answered with fallback images stored in the icons table, so the expected bytes are read from
 * that table.
 */
package meltanex;

import static meltanex.ServerFixture.query;
import static meltanex.ServerFixture.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 15: lesson media sent from bin/, custom/, video/ and the icons table. */
class LessonMediaTest {
    /**
     * The logged-in teacher's socket, used by every request in these tests.
     */
    private TestClient c;

    @BeforeEach
    void setUp() throws Exception {
        ServerFixture.start();
        // Files left by an earlier test would otherwise satisfy requests that are meant to miss.
        for (String dir : new String[] {"bin", "custom", "video"}) {
            ServerFixture.deleteTree(new File(dir));
        }
        // Removed so that the final check in the thumbBroken test can show that no file was
        // written there.
        new File("thumb.jpg").delete();
        ServerFixture.addUser("t1", "teacher");
        c = new TestClient();
        assertEquals("approved", c.login("t1", "teacher").get("answer"));
    }

    @AfterEach
    void tearDown() throws IOException {
        c.close();
    }

    @Test
    void swfAndThumbComeFromBinOrAreReplacedWhenMissingOrInactive() throws Exception {
        // One active resource with files, one active resource without files, and one deactivated
        // resource that has files.
        int shown = resource("a.swf", "active", true);
        int missing = resource("b.swf", "active", false);
        int inactive = resource("c.swf", "deactivated", true);
        assertArrayEquals(bytes("swf " + shown), ask(0, "requestForSwf", "id", shown));
        assertArrayEquals(bytes("thumb " + shown), ask(2, "requestForThumb", "id", shown));
        // Both the missing file and the deactivated row get the fallbacks, so a file on disk is
        // not sent when its row is inactive.
        for (int id : new int[] {missing, inactive}) {
            assertArrayEquals(icon("nothingswf"), ask(0, "requestForSwf", "id", id));
            assertArrayEquals(icon("nothingthumb"), ask(2, "requestForThumb", "id", id));
        }
    }

    @Test
    void iconIsTheNodesIconOrTheDefault() throws Exception {
        // An icon row keyed by the tree node's text, which requestForIcon passes as res_id.
        sql("INSERT INTO icons (icon_path, icon_size, icon_data) VALUES (?, 3, ?)", "Учебные материалы", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, ask(2, "requestForIcon", "res_id", "Учебные материалы"));
        // An unknown node name is answered with the row named default.
        assertArrayEquals(icon("default"), ask(2, "requestForIcon", "res_id", "Нет такого"));
    }

    @Test
    void customThumbIsSentAndThumbBrokenRepairsIt() throws Exception {
        write("custom/7/thumb.jpg", bytes("custom thumb"));
        write("custom/8/thumb.jpg", bytes("broken"));
        assertArrayEquals(bytes("custom thumb"), ask(2, "requestForCustomThumb", "id", 7));
        // Id 9 has no directory under custom/, so the fallback thumbnail is sent.
        assertArrayEquals(icon("nothingthumb"), ask(2, "requestForCustomThumb", "id", 9));

        // thumbBroken on id 8 replaces that lesson's thumbnail with the fallback image; the '..'
        // request names a path outside custom/.
        c.send("request", "thumbBroken", "res_id", "8", "type", "requestForCustomThumb");
        c.send("request", "thumbBroken", "res_id", "..", "type", "requestForCustomThumb");
        assertArrayEquals(icon("nothingthumb"), ask(2, "requestForCustomThumb", "id", 8));
        // The repair is written to disk, not only sent on the socket.
        assertArrayEquals(icon("nothingthumb"), Files.readAllBytes(new File("custom/8/thumb.jpg").toPath()));
        assertFalse(new File("thumb.jpg").exists(), "a name outside custom/ is left alone");
    }

    @Test
    void flvIsStreamedFromVideoAndANameOutsideItIsRefused() throws Exception {
        write("video/clip.flv", bytes("flv data"));
        assertArrayEquals(bytes("flv data"), ask(4, "requestForFlv", "name", "clip.flv"));
        // A name that climbs out of video/ gets no frame; the server drops the connection, so the
        // read fails.
        c.send("request", "requestForFlv", "name", "../examen.sql");
        assertThrows(IOException.class, c::readFrame);
    }

    /**
     * Prepends the "request" key so the arguments read as the request name followed by key-value
     * pairs, then reads one frame and checks its type.
     */
    private byte[] ask(int type, Object... request) throws Exception {
        Object[] keyValues = new Object[request.length + 1];
        keyValues[0] = "request";
        System.arraycopy(request, 0, keyValues, 1, request.length);
        c.send(keyValues);
        TestClient.Frame f = c.readFrame();
        assertEquals(type, f.type);
        return f.data;
    }

    /** A resource as the installer leaves it: a row and bin/<hash>/<id>/<file> with its .t thumb. */
    private static int resource(String filename, String active, boolean withFiles) throws Exception {
        // Every resource shares hash h1, so its files go under bin/h1/<id>/.
        int id = sql("INSERT INTO resources (filename, hash) VALUES (?, 'h1')", filename);
        sql("INSERT INTO resources_info (id_resources, lesson, filename, active) VALUES (?, 'Урок', ?, ?)", id, filename, active);
        if (withFiles) {
            // The contents include the id, so the bytes of each resource differ and a mix-up would
            // show.
            write("bin/h1/" + id + "/" + filename, bytes("swf " + id));
            write("bin/h1/" + id + "/" + filename + ".t", bytes("thumb " + id));
        }
        return id;
    }

    private static byte[] icon(String path) throws Exception {
        // Reads a fallback image by its icons row name; the tests expect the starting database to
        // hold rows named nothingswf, nothingthumb and default.
        return (byte[]) query("SELECT icon_data FROM icons WHERE icon_path=?", path);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void write(String path, byte[] data) throws IOException {
        File f = new File(path);
        // Creates nested directories such as custom/7 before writing.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }
}
