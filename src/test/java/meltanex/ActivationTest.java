/*
 * Tests activation against the server fixture. One test shows the activation dialog on its own
 * thread, finds it among the open windows, fills in the key fields and checks the wrong-key
 * message. The other test binds a local HTTP server to the port of Checker.SERVER_URL and runs
 * Checker.main with standard output captured. It then checks both the posted request bodies and
 * the printed answer.
 */
package meltanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class ActivationTest {

    @Test
    void keyTheDatabaseDoesNotHoldGetsTheWrongKeyMessage() throws Exception {
        ServerFixture.start();
        // The dialog runs on its own thread so that the test thread can look for it and drive it
        // while the call is in progress; this thread is joined in the finally block once the
        // windows are disposed.
        Thread dialogThread = new Thread(() -> new Checker().showActivationPanel("meltaNex"));
        dialogThread.start();
        ActivationPanel dialog = null;
        // Polls up to 100 times at 50 ms, about 5 seconds, for a showing ActivationPanel; if none
        // appears, dialog stays null and the first use of it throws.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof ActivationPanel && w.isShowing()) {
                    dialog = (ActivationPanel) w;
                }
            }
        }
        try {
            assertEquals(Strings.getStr("activation_dialog_title"), dialog.getTitle());
            List<JTextField> fields = new ArrayList<>();
            List<JButton> buttons = new ArrayList<>();
            List<JLabel> labels = new ArrayList<>();
            collect(dialog.getContentPane(), fields, buttons, labels);
            assertEquals(5, fields.size());
            assertEquals(List.of(Strings.getStr("insert_label"), Strings.getStr("approve_label")),
                    List.of(buttons.get(0).getText(), buttons.get(1).getText()));
            // The edits and the click run on the event dispatch thread, and invokeAndWait returns
            // only after they are done, so the assertions below see the result of the click.
            SwingUtilities.invokeAndWait(() -> {
                for (JTextField f : fields) {
                    f.setText("abcde7");
                }
                buttons.get(1).doClick();
            });
            // Every field got the six characters "abcde7", yet the first one is expected to read
            // "ABCDE", upper-cased and cut to five.
            assertEquals("ABCDE", fields.get(0).getText());
            // The message is expected in the last label found, in component order.
            assertEquals(Strings.getStr("activation_message_wrong_key"), labels.get(labels.size() - 1).getText());
        } finally {
            // Both windows are disposed so that the dialog thread can end; the join waits at most
            // 5 seconds.
            dialog.getParentFrame().dispose();
            dialog.dispose();
            dialogThread.join(5000);
        }
    }

    /**
     * Depth-first walk in component order, which the index-based assertions rely on. Text fields,
     * buttons and labels are Containers too, so the else-if chain stops the walk from descending
     * into them; any other container is searched.
     */
    private static void collect(Container c, List<JTextField> fields, List<JButton> buttons, List<JLabel> labels) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTextField) {
                fields.add((JTextField) child);
            } else if (child instanceof JButton) {
                buttons.add((JButton) child);
            } else if (child instanceof JLabel) {
                labels.add((JLabel) child);
            } else if (child instanceof Container) {
                collect((Container) child, fields, buttons, labels);
            }
        }
    }

    @Test
    void askServerPostsTheCommandAndReturnsTheAnswer() throws Exception {
        ServerFixture.start();
        List<String> bodies = new ArrayList<>();
        int port = new URL(Checker.SERVER_URL).getPort();
        // Binds the loopback address on the checker's own port, so its requests land in this
        // handler.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            bodies.add(body);
            // A body starting with "cmd=_v2" gets the null-command reply; every other body gets
            // the error reply that the printed output is checked for.
            byte[] reply = (body.startsWith("cmd=_v2") ? "<null cmd=\"_v2\" />" : "<private error=\"code_003\" />")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        http.start();
        try {
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            PrintStream stdout = System.out;
            // Auto-flushing UTF-8 stream; the real stdout is put back in the finally block even if
            // main throws.
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            try {
                Checker.main(new String[0]);
            } finally {
                System.setOut(stdout);
            }
            assertTrue(printed.toString(StandardCharsets.UTF_8).contains("answer: <private error=\"code_003\" />"));
            // The first request carries empty sn and mac_machine values; the second must be the
            // activate_v2 command with the serial shown and a mac_machine parameter.
            assertEquals("cmd=_v2&sn=&mac_machine=", bodies.get(0));
            assertTrue(bodies.get(1).startsWith("cmd=activate_v2&sn=SERIAL_KEY_PLACEHOLDER&mac_machine="));
        } finally {
            http.stop(0);
        }
    }
}
