// Stand-in for the mall's own HTTP server (the mallapi/*.php endpoints that model/URLFactory builds),
// written from this app's callers. It listens on 127.0.0.1 on a port the system picks, keeps its
// state in memory (seeded from seed.json beside it) and answers from that state; the files the
// server info points at (pictures, clips, pages) are served from files/ under /files/.
//
// Endpoints are grouped by area, one class per area (InitApi, ...). An area registers each
// endpoint with register(script, action, handler): script is the path under mallapi/ without
// ".php" ("init", "post/member"), action the "action" parameter ("" when the query is a bare
// "action"). An area that needs new seed data adds its own top-level section to seed.json.
package com.norsanix.mallserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public final class MallServer {

    /** One endpoint: reads the request, may change the state, returns the JSON reply. */
    public interface Handler {
        JsonElement handle(Request request) throws Exception;
    }

    /** One request: the script and action it was routed by, and all its parameters in one map. */
    public static final class Request {
        public final String method;
        public final String script;
        public final String action;
        /** Query parameters, then urlencoded or multipart body fields (a body field wins). */
        public final Map<String, String> params;
        /** Multipart file parts by field name. */
        public final Map<String, byte[]> files;
        private final Map<String, List<String>> mHeaders;

        Request(String method, String script, Map<String, String> params, Map<String, byte[]> files,
                Map<String, List<String>> headers) {
            this.method = method;
            this.script = script;
            this.params = params;
            this.files = files;
            this.action = params.getOrDefault("action", "");
            mHeaders = headers;
        }

        /** The parameter, or "" when absent. */
        public String param(String name) {
            return params.getOrDefault(name, "");
        }

        public int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** The first value of a request header, or "" when absent. */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : mHeaders.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return "";
        }
    }

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final Path HOME = Paths.get(System.getProperty("mallserver.home", "stubs/mall-server"));

    private static MallServer sInstance;

    private final Map<String, Handler> mRoutes = new HashMap<>();
    private final List<String> mLog = Collections.synchronizedList(new ArrayList<>());
    private final JsonObject mSeed;
    private JsonObject mState;
    private HttpServer mHttp;
    private ExecutorService mExecutor;
    private int mPort;

    private MallServer() throws IOException {
        mSeed = JsonParser.parseString(Files.readString(HOME.resolve("seed.json"))).getAsJsonObject();
        mState = mSeed.deepCopy();
        // Each area adds its own line here.
        InitApi.register(this);
        AccountApi.register(this);
        CommerceApi.register(this);
        BrowseApi.register(this);
        CourseApi.register(this);
        StudyApi.register(this);
    }

    /**
     * The one server of this class loader (Robolectric keeps one loader for all tests of the same
     * configuration, and with it URLFactory's domain). Started on first use; started again on the
     * same port after stop().
     */
    public static synchronized MallServer get() {
        try {
            if (sInstance == null) {
                sInstance = new MallServer();
            }
            if (sInstance.mHttp == null) {
                sInstance.listen();
            }
        } catch (IOException e) {
            throw new IllegalStateException("mall server could not start", e);
        }
        return sInstance;
    }

    private void listen() throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mPort), 0);
        mPort = mHttp.getAddress().getPort();
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mall-server");
            t.setDaemon(true);
            return t;
        });
        mHttp.setExecutor(mExecutor);
        mHttp.createContext("/", this::serve);
        mHttp.start();
    }

    /** Stops listening, so the server is unreachable until the next get(). */
    public synchronized void stop() {
        if (mHttp != null) {
            mHttp.stop(0);
            mExecutor.shutdownNow();
            mHttp = null;
        }
    }

    /** "http://127.0.0.1:port/", the value of the app's serverAddress setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + mPort + "/";
    }

    /** An absolute URL on this server for a path such as "files/course/". */
    public String url(String path) {
        return baseUrl() + path;
    }

    public void register(String script, String action, Handler handler) {
        mRoutes.put(script + "?" + action, handler);
    }

    /** Back to the seed, with the request log emptied. */
    public synchronized void reset() {
        mState = mSeed.deepCopy();
        mLog.clear();
    }

    /** The live state. Handlers run under the server's lock; others should hold it too. */
    public JsonObject state() {
        return mState;
    }

    /** A top-level array of the state, such as "users" or "courses"; an absent one is added, empty. */
    public JsonArray list(String section) {
        if (!mState.has(section)) {
            mState.add(section, new JsonArray());
        }
        return mState.getAsJsonArray(section);
    }

    /** The objects of a section that the test holds for, in order. */
    public List<JsonObject> where(String section, Predicate<JsonObject> test) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : list(section)) {
            if (test.test(e.getAsJsonObject())) {
                found.add(e.getAsJsonObject());
            }
        }
        return found;
    }

    /** The first object of a section that the test holds for, or null. */
    public JsonObject first(String section, Predicate<JsonObject> test) {
        for (JsonElement e : list(section)) {
            if (test.test(e.getAsJsonObject())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The first object of a section whose field has the given value, or null. */
    public JsonObject find(String section, String field, String value) {
        return first(section, o -> o.has(field) && o.get(field).getAsString().equals(value));
    }

    /** One more than the largest number in the field over a section (1 for an empty one), as text. */
    public String nextId(String section, String field) {
        int max = 0;
        for (JsonElement e : list(section)) {
            max = Math.max(max, e.getAsJsonObject().get(field).getAsInt());
        }
        return String.valueOf(max + 1);
    }

    /** The field of an object as text; "" when the object or the field is absent. */
    public static String str(JsonObject o, String field) {
        return o != null && o.has(field) ? o.get(field).getAsString() : "";
    }

    /** The user's member_id; "" for no user. */
    public static String memberId(JsonObject user) {
        return str(user, "member_id");
    }

    /** Holds for the rows of one member: those whose member_id is the given one. */
    public static Predicate<JsonObject> ofMember(String memberId) {
        return row -> str(row, "member_id").equals(memberId);
    }

    /** The time now as the state keeps times, "yyyy-MM-dd HH:mm:ss". */
    public static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /**
     * The page of the items a list request asks for: page (from 1; a smaller one is the first) holds
     * page_count items (10 when absent, at least 1).
     */
    public static <T> List<T> page(List<T> all, Request request) {
        return page(all, request.intParam("page", 1), Math.max(1, request.intParam("page_count", 10)));
    }

    /** Page page (from 1; a smaller one is the first) of the items, count to a page. */
    public static <T> List<T> page(List<T> all, int page, int count) {
        long from = (long) (Math.max(1, page) - 1) * count;
        return all.subList((int) Math.min(from, all.size()), (int) Math.min(from + count, all.size()));
    }

    /** Gives the user a new session token, kept in the state's "sessions" (token to member_id). */
    public String issueToken(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mState.getAsJsonObject("sessions").addProperty(token, user.get("member_id").getAsString());
        return token;
    }

    /** The user whose token the request carries (the "user" field, or the "user" header), or null. */
    public JsonObject user(Request request) {
        String token = request.param("user");
        if (token.isEmpty()) {
            token = decode(request.header("user"));
        }
        JsonElement id = mState.getAsJsonObject("sessions").get(token);
        return id == null ? null : find("users", "member_id", id.getAsString());
    }

    /** {"code": code, "msg": msg}, the frame of every reply. */
    public static JsonObject reply(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    public static JsonObject ok() {
        return reply(0, "成功");
    }

    /** The reply to a call whose "user" token names no signed-in member. */
    public static JsonObject notSignedIn() {
        return reply(3, "登录已失效，请重新登录");
    }

    /** "METHOD path?query" of each request since the last reset, oldest first. */
    public List<String> requests() {
        synchronized (mLog) {
            return new ArrayList<>(mLog);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            mLog.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
            } else if (path.startsWith("/mallapi/") && path.endsWith(".php")) {
                String script = path.substring("/mallapi/".length(), path.length() - ".php".length());
                Map<String, String> params = new LinkedHashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                parseForm(query, params);
                parseBody(exchange, params, files);
                Request request = new Request(exchange.getRequestMethod(), script, params, files,
                        exchange.getRequestHeaders());
                Handler handler = mRoutes.get(script + "?" + request.action);
                if (handler == null) {
                    send(exchange, 404, "application/json; charset=utf-8",
                            reply(404, "no endpoint " + script + ".php?action=" + request.action));
                    return;
                }
                JsonElement answer;
                synchronized (this) {
                    answer = handler.handle(request);
                }
                send(exchange, 200, "application/json; charset=utf-8", answer);
            } else {
                send(exchange, 404, "application/json; charset=utf-8", reply(404, "not found"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "application/json; charset=utf-8", reply(500, e.toString()));
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, String rawName) throws IOException {
        Path root = HOME.resolve("files").toAbsolutePath().normalize();
        Path file = root.resolve(decode(rawName)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "application/json; charset=utf-8", reply(404, "no file " + rawName));
            return;
        }
        String name = file.getFileName().toString();
        String type = Files.probeContentType(file);
        if (name.endsWith(".html")) {
            type = "text/html; charset=utf-8";
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void send(HttpExchange exchange, int status, String type, JsonElement json)
            throws IOException {
        byte[] body = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    /** URL-decodes, keeping the text as sent when it is not valid percent-encoding. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void parseBody(HttpExchange exchange, Map<String, String> params,
            Map<String, byte[]> files) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (body.length == 0) {
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length())
                    .replace("\"", "").trim();
            parseMultipart(body, boundary, params, files);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
    }

    /** Splits a multipart body: each part's headers name it; a part with a filename is a file. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
            Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            byte[] crlfcrlf = {'\r', '\n', '\r', '\n'};
            int headersEnd = indexOf(body, crlfcrlf, start);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                int contentEnd = next;
                if (contentEnd >= 2 && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n') {
                    contentEnd -= 2;
                }
                byte[] content = new byte[Math.max(0, contentEnd - headersEnd - 4)];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                String name = headerField(headers, " name=\"");
                String filename = headerField(headers, "filename=\"");
                if (filename != null) {
                    files.put(name, content);
                } else if (name != null) {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static String headerField(String headers, String prefix) {
        String spaced = headers.replace(";name=\"", "; name=\"");
        int i = spaced.indexOf(prefix);
        if (i < 0) {
            return null;
        }
        int from = i + prefix.length();
        return spaced.substring(from, spaced.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
