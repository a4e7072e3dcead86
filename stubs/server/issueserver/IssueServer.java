/*
 * Stand-in for the issue server the SDK reports to, which can't be had here: a small HTTPS server
 * on localhost serving the paths of api.ApiService. It issues tokens, hands out upload slots,
 * stores uploaded files and created issues, and lets a test read them back.
 */
package issueserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IssueServer {
    private static final Pattern UPLOAD_SLOT = Pattern.compile("/widgets/([^/]+)/uploads");
    private static final Pattern ISSUES = Pattern.compile("/widgets/([^/]+)/issues");
    private static final Pattern UPLOAD = Pattern.compile("/uploads/([^/]+)");

    /** One upload slot; bytes and contentType stay null until the file is PUT. */
    public static class Upload {
        public final String widgetId;
        public final String fileName;
        public volatile String contentType;
        public volatile byte[] bytes;

        Upload(String widgetId, String fileName) {
            this.widgetId = widgetId;
            this.fileName = fileName;
        }
    }

    /** token -> the widget it was issued for */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    public final List<JsonObject> issues = new CopyOnWriteArrayList<>();
    private HttpsServer server;

    public IssueServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("issueserver.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Matcher m;
            if (method.equals("POST") && path.equals("/metadata")) {
                JsonObject body = readJson(exchange).getAsJsonObject();
                JsonElement widgetId = body.get("widgetId");
                if (widgetId == null || widgetId.isJsonNull() || widgetId.getAsString().trim().isEmpty()) {
                    send(exchange, 400, error("widgetId is required"));
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, widgetId.getAsString());
                JsonObject answer = new JsonObject();
                answer.addProperty("jwt", token);
                send(exchange, 200, answer);
            } else if (method.equals("GET") && (m = UPLOAD_SLOT.matcher(path)).matches()) {
                if (!authorized(exchange, m.group(1))) {
                    send(exchange, 401, error("invalid token"));
                    return;
                }
                String fileName = query(exchange, "fileName");
                String attachmentId = UUID.randomUUID().toString();
                uploads.put(attachmentId, new Upload(m.group(1), fileName));
                JsonObject answer = new JsonObject();
                answer.addProperty("fileName", fileName);
                answer.addProperty("attachmentId", attachmentId);
                answer.addProperty("uploadURL", baseUrl() + "uploads/" + attachmentId);
                send(exchange, 200, answer);
            } else if (method.equals("PUT") && (m = UPLOAD.matcher(path)).matches()) {
                Upload upload = uploads.get(m.group(1));
                if (upload == null) {
                    send(exchange, 404, error("unknown upload"));
                    return;
                }
                upload.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                upload.bytes = exchange.getRequestBody().readAllBytes();
                send(exchange, 200, new JsonObject());
            } else if (method.equals("POST") && (m = ISSUES.matcher(path)).matches()) {
                if (!authorized(exchange, m.group(1))) {
                    send(exchange, 401, error("invalid token"));
                    return;
                }
                JsonObject issue = readJson(exchange).getAsJsonObject();
                for (JsonElement id : issue.getAsJsonArray("newAttachments")) {
                    Upload upload = uploads.get(id.getAsString());
                    if (upload == null || upload.bytes == null || !upload.widgetId.equals(m.group(1))) {
                        send(exchange, 400, error("attachment " + id.getAsString() + " was not uploaded"));
                        return;
                    }
                }
                issues.add(issue);
                send(exchange, 201, new JsonObject());
            } else {
                send(exchange, 404, error("no such path"));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private boolean authorized(HttpExchange exchange, String widgetId) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("JWT ")
                && widgetId.equals(tokens.get(header.substring(4)));
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name) && kv.length == 2) {
                    return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
        }
        throw new IllegalArgumentException(name + " is required");
    }

    private static JsonElement readJson(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
