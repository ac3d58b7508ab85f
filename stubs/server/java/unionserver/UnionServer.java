/*
 * Stand-in for the union's web server, which can't be had here. It serves the files of
 * its folder over HTTP on a free port of 127.0.0.1; in text files it fills the
 * placeholder @SERVER@ in with its own address. A request with action=applogin, and
 * any request for a file in a members/ folder, is checked against members.txt in that
 * folder (a line "username:password" a member, the password as the app sends it: MD5
 * hex): a wrong one gets the login error page, a right one the file.
 */
package unionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class UnionServer {
    private static final String LOGIN_ERROR =
            "<html><body><p class=\"errortext\"><b>Incorrect username or password.</b></p></body></html>";

    private final File root;
    private final HttpServer server;

    public UnionServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        int status = 200;
        String type = "text/html";
        byte[] body;
        boolean checked = "applogin".equals(query.get("action")) || file.getPath().contains("/members/");
        if (checked && !isMember(query.get("username"), query.get("password"))) {
            body = LOGIN_ERROR.getBytes(StandardCharsets.UTF_8);
        } else if (!file.isFile() || !file.getPath().startsWith(root.getPath())) {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        } else {
            body = Files.readAllBytes(file.toPath());
            String guessed = URLConnection.guessContentTypeFromName(file.getName());
            type = guessed != null ? guessed : "text/plain";
            if (!type.startsWith("image/")) {
                body = new String(body, StandardCharsets.UTF_8).replace("@SERVER@", getAddress())
                        .getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean isMember(String username, String passwordMD5) throws IOException {
        for (String line : Files.readAllLines(new File(root, "members.txt").toPath())) {
            String[] member = line.split(":", 2);
            if (member.length == 2 && member[0].trim().equals(username) && member[1].trim().equals(passwordMD5)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return query;
    }
}
