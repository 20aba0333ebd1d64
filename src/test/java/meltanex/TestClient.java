package meltanex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/** A client speaking the server's framed protocol over a socket, as the classroom clients do. */
public class TestClient implements AutoCloseable {
    public final Socket socket;
    public final DataInputStream in;
    public final DataOutputStream out;
    public ObjectInputStream objIn;
    public ObjectOutputStream objOut;

    /** One frame read from the server: its type and payload. */
    public static final class Frame {
        public final int type;
        public final byte[] data;

        Frame(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public TestClient() throws IOException {
        socket = new Socket("127.0.0.1", ServerFixture.port());
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** Sends a type-1 frame with the JSON of the given key/value pairs. */
    @SuppressWarnings("unchecked")
    public void send(Object... keyValues) throws IOException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put(keyValues[i], keyValues[i + 1]);
        }
        sendFrame(1, json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    public void sendFrame(int type, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.writeInt(type);
        out.write(data);
        out.flush();
    }

    public Frame readFrame() throws IOException {
        int length = in.readInt();
        int type = in.readInt();
        byte[] data = new byte[length];
        in.readFully(data);
        return new Frame(type, data);
    }

    /** Reads type-1 frames until one is a JSON object holding the key (pushes are skipped). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> readJson(String key) throws IOException {
        while (true) {
            Frame f = readFrame();
            if (f.type != 1) {
                continue;
            }
            Object parsed = JSONValue.parse(f.text());
            if (parsed instanceof Map && ((Map<String, Object>) parsed).containsKey(key)) {
                return (Map<String, Object>) parsed;
            }
        }
    }

    /** Logs in with authorisation and returns the answer. */
    public Map<String, Object> login(String login, String clientType) throws IOException {
        send("request", "authorisation", "login", login, "password", "pw", "clientType", clientType);
        return readJson("answer");
    }

    /** Admin console login: checkServerLogin, then the object streams are opened on the socket. */
    public String adminLogin(String login, String pass) throws IOException {
        send("request", "checkServerLogin", "login", login, "pass", pass);
        String answer = in.readUTF();
        Map<?, ?> json = (Map<?, ?>) JSONValue.parse(answer);
        if (Integer.parseInt(json.get("checkServerLogin_ans").toString()) > 0) {
            objOut = new ObjectOutputStream(out);
            objOut.flush();
            objIn = new ObjectInputStream(in);
        }
        return answer;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
