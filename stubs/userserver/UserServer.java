package userserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's user server, which can't be had here. It takes the form posts that
 * UploadUserInfoTask sends, keeps each user by its "imei" field, and answers in the RequestResult
 * shape: {"code":0,"data":{...the user it holds...}} on success, {"code":1,"msg":"..."} otherwise.
 * Run: mvn -q compile exec:java -Dexec.mainClass=userserver.UserServer [-Dexec.args=PORT]
 */
public class UserServer {
    private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    private final HttpServer server;

    private UserServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on this machine; port 0 takes a free one. */
    public static UserServer start(int port) throws IOException {
        return new UserServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        UserServer userServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("user server on http://127.0.0.1:" + userServer.getPort() + "/zuoduncar/user");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(read(exchange.getRequestBody()));
        Map<String, Object> reply = new LinkedHashMap<>();
        String imei = form.get("imei");
        if (!"addUser".equals(form.get("action"))) {
            reply.put("code", 1);
            reply.put("msg", "unknown action");
        } else if (imei == null || imei.isEmpty()) {
            reply.put("code", 1);
            reply.put("msg", "imei missing");
        } else {
            form.remove("action");
            users.put(imei, form);
            reply.put("code", 0);
            reply.put("data", users.get(imei));
        }
        byte[] body = new Gson().toJson(reply).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            bytes.write(buf, 0, len);
        }
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> parse(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
