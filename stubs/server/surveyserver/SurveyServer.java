/*
 * A small local stand-in, used by the tests and by the start command, for the
 * survey REST API and the S3-style photo store that the app talks to, since the
 * real services can't be reached here. It serves both on one loopback port.
 */
package surveyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyServer {

    private static SurveyServer instance;

    private final JSONObject data;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();       // token -> username
    private final Map<String, Boolean> autoSync = new ConcurrentHashMap<>();    // username -> preference
    private final Map<String, List<JSONObject>> answers = new ConcurrentHashMap<>();
    private final Map<String, byte[]> photos = new ConcurrentHashMap<>();       // "/bucket/key" -> bytes
    private HttpServer server;
    private volatile boolean dropping;
    private volatile Runnable onSync;

    private SurveyServer(JSONObject data) throws JSONException {
        this.data = data;
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            autoSync.put(u.getString("username"), u.optBoolean("autoSync", true));
        }
    }

    /** Starts the one server of this JVM (once) and points the app's settings at it. */
    public static synchronized SurveyServer start() {
        if (instance != null) return instance;
        try (InputStream in = SurveyServer.class.getResourceAsStream("/surveyserver/data.json")) {
            if (in == null) throw new IllegalStateException("missing resource /surveyserver/data.json");
            SurveyServer s = new SurveyServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.server.createContext("/", s::handle);
            s.server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "survey-server");
                t.setDaemon(true);
                return t;
            }));
            // The server's dispatcher thread inherits the daemon flag of the thread that starts it.
            Thread starter = new Thread(s.server::start, "survey-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            int port = s.server.getAddress().getPort();
            System.setProperty("surveyapp.server", "http://127.0.0.1:" + port + "/");
            System.setProperty("surveyapp.s3.endpoint", "http://127.0.0.1:" + port);
            instance = s;
            return s;
        } catch (IOException | JSONException | InterruptedException e) {
            throw new IllegalStateException("could not start the survey server", e);
        }
    }

    /** All answer objects the user has posted to api/1/sync, in order. */
    public JSONArray uploadedAnswers(String username) {
        JSONArray result = new JSONArray();
        List<JSONObject> list = answers.get(username);
        if (list != null) {
            synchronized (list) {
                for (JSONObject o : list) result.put(o);
            }
        }
        return result;
    }

    /** The bytes stored at a path like "/bucket/key", or null. */
    public byte[] photo(String path) {
        return photos.get(path);
    }

    /** While set, every request is closed unanswered, as when the network goes down. */
    public void dropRequests(boolean drop) {
        dropping = drop;
    }

    /** Runs once inside the next api/1/sync request, before the answers are taken in. */
    public void onNextSync(Runnable action) {
        onSync = action;
    }

    /** The user's stored autoSync preference. */
    public Boolean autoSync(String username) {
        return autoSync.get(username);
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (dropping) return;
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) api(ex, path);
            else store(ex, path);
        } catch (JSONException e) {
            text(ex, 400, "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            text(ex, 500, "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path) throws IOException, JSONException {
        String method = ex.getRequestMethod();
        if (path.equals("/api/1/auth") && method.equals("POST")) {
            JSONObject body = new JSONObject(body(ex));
            JSONObject user = findUser(body.optString("username"));
            if (user == null || !user.getString("password").equals(body.optString("password"))) {
                text(ex, 401, "Invalid email or password");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, user.getString("username"));
            json(ex, 200, new JSONObject().put("token", token).put("name", user.getString("name")).toString());
            return;
        }
        String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
        String username = token == null ? null : tokens.get(token);
        if (username == null) {
            text(ex, 401, "Not authorized");
            return;
        }
        JSONObject user = findUser(username);
        String route = method + " " + path;
        switch (route) {
            case "GET /api/1/organizations":
                json(ex, 200, ofUser(user, data.getJSONArray("organizations"), "_id").toString());
                break;
            case "GET /api/1/surveys":
                json(ex, 200, ofUser(user, data.getJSONArray("surveys"), "org").toString());
                break;
            case "GET /api/1/preferences":
                json(ex, 200, new JSONObject().put("autoSync", autoSync.get(username)).toString());
                break;
            case "PUT /api/1/preferences": {
                boolean value = new JSONObject(body(ex)).getBoolean("autoSync");
                autoSync.put(username, value);
                json(ex, 200, new JSONObject().put("autoSync", value).toString());
                break;
            }
            case "POST /api/1/sync": {
                Runnable action = onSync;
                onSync = null;
                if (action != null) action.run();
                JSONArray posted = new JSONArray(body(ex));
                List<JSONObject> list = answers.computeIfAbsent(username, k -> new ArrayList<>());
                synchronized (list) {
                    for (int i = 0; i < posted.length(); i++) list.add(posted.getJSONObject(i));
                }
                json(ex, 200, new JSONObject().put("status", "ok").put("received", posted.length()).toString());
                break;
            }
            default:
                text(ex, 404, "Not found");
        }
    }

    /** The S3-style photo store: every path outside /api/ is /{bucket}/{key}. */
    private void store(HttpExchange ex, String path) throws IOException {
        // Unlike S3, this stub checks no request signature and no bucket: any PUT path is stored.
        // Only PUT and GET are served, so a HEAD or DELETE gets 404 where S3 would answer it.
        switch (ex.getRequestMethod()) {
            case "PUT": {
                byte[] content = ex.getRequestBody().readAllBytes();
                String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
                if (sha != null && sha.startsWith("STREAMING-")) {
                    // The chunk signatures are only skipped here, while S3 checks each one against
                    // the request's signing key.
                    content = decodeAwsChunked(content);
                }
                photos.put(path, content);
                ex.getResponseHeaders().set("ETag", "\"" + md5Hex(content) + "\"");
                ex.sendResponseHeaders(200, -1);
                break;
            }
            case "GET": {
                byte[] content = photos.get(path);
                if (content == null) {
                    // A missing key gets a plain-text 404 in this stub, where S3 answers with an
                    // XML NoSuchKey error.
                    text(ex, 404, "Not found");
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, content.length);
                ex.getResponseBody().write(content);
                break;
            }
            default:
                text(ex, 404, "Not found");
        }
    }

    // ---- helpers ----

    /** Decodes "<hex-size>;chunk-signature=<sig>\r\n<data>\r\n" chunks up to the zero-size one. */
    private static byte[] decodeAwsChunked(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < in.length) {
            int eol = pos;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            String header = new String(in, pos, eol - pos, StandardCharsets.US_ASCII);
            int semi = header.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? header : header.substring(0, semi)).trim(), 16);
            if (size == 0) break;
            pos = eol + 2;
            out.write(in, pos, size);
            pos += size + 2; // data and its trailing \r\n
        }
        return out.toByteArray();
    }

    private JSONObject findUser(String username) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) return users.getJSONObject(i);
        }
        return null;
    }

    /** The items whose organization id, under key, is one of the user's organizations. */
    private static JSONArray ofUser(JSONObject user, JSONArray items, String key) throws JSONException {
        JSONArray ids = user.getJSONArray("organizations");
        JSONArray result = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            for (int j = 0; j < ids.length(); j++) {
                if (ids.getString(j).equals(items.getJSONObject(i).getString(key))) result.put(items.getJSONObject(i));
            }
        }
        return result;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json", body);
    }

    private static void text(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/plain", body);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5Hex(byte[] content) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
