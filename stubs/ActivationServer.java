// Stand-in for the licence (activation) server: not the real service, it always refuses.
// HEAD answers 200; POST cmd=_v2 answers <null cmd="_v2" />; POST cmd=activate_v2 or
// deactivate_v2 answers <private error="code_003" /> (key not found). No key is ever accepted.
// Start: java stubs/ActivationServer.java PORT   (activationUrl in server.properties points here)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ActivationServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ActivationServer::answer);
        server.start();
        System.out.println("activation stand-in on port " + port);
    }

    static void answer(HttpExchange exchange) throws IOException {
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String cmd = "";
        for (String pair : body.split("&")) {
            if (pair.startsWith("cmd=")) {
                cmd = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
            }
        }
        String reply = cmd.equals("_v2") ? "<null cmd=\"_v2\" />" : "<private error=\"code_003\" />";
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
