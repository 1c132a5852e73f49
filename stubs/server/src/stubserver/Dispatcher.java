// Stand-in for the app's application server (test/dev use only).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Routes {"object","session","method","args"} requests to handlers registered per
 * (object, method), checks the session, and writes {"status":"ok","result":...} or
 * {"status":"<refusal>"}.
 */
public final class Dispatcher implements HttpHandler {

    /** A server method. Return the result (null for none), a {@link Binary}, or throw a Refusal. */
    public interface Handler {
        Object call(Call c) throws Refusal;
    }

    /** A raw reply body in place of the JSON envelope (the APK download). */
    public static final class Binary {
        public final String contentType;
        public final byte[] bytes;

        public Binary(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static final class Entry {
        final Handler handler;
        final boolean open;

        Entry(Handler handler, boolean open) {
            this.handler = handler;
            this.open = open;
        }
    }

    private final Store store;
    private final Map<String, Map<String, Entry>> routes = new HashMap<>();

    public Dispatcher(Store store) {
        this.store = store;
    }

    /** A method that needs a live session. */
    public void register(String object, String method, Handler h) {
        add(object, method, h, false);
    }

    /** A method the client calls before login: no session needed, any session sent is ignored. */
    public void registerOpen(String object, String method, Handler h) {
        add(object, method, h, true);
    }

    private void add(String object, String method, Handler h, boolean open) {
        routes.computeIfAbsent(object, k -> new HashMap<>()).put(method, new Entry(h, open));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, "text/plain; charset=utf-8", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            pause();
            Object out;
            String label = "?";
            String method = null;
            try {
                JsonObject req;
                try {
                    req = JsonParser.parseString(body).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new Refusal("Bad request: not a JSON object");
                }
                String object = text(req, "object");
                method = text(req, "method");
                label = object + "." + method;
                JsonElement a = req.get("args");
                JsonObject args = a != null && a.isJsonObject() ? a.getAsJsonObject() : new JsonObject();
                synchronized (store) {
                    out = dispatch(object, method, req.get("session"), args);
                }
            } catch (Refusal r) {
                out = r;
            } catch (RuntimeException e) {
                e.printStackTrace();
                out = new Refusal("Internal error in stand-in server: " + e);
            }
            if (out instanceof Binary) {
                Binary b = (Binary) out;
                StubServer.log(label + " -> " + b.bytes.length + " bytes " + b.contentType);
                send(ex, 200, b.contentType, b.bytes);
                return;
            }
            if (!(out instanceof Refusal) && contentReply(method)) {
                boolean plain = out instanceof String;
                StubServer.log(label + " -> ok (202)");
                send(ex, 202, plain ? "text/plain; charset=utf-8" : "application/json; charset=utf-8",
                        (plain ? (String) out : store.gson.toJson(out)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject reply = new JsonObject();
            if (out instanceof Refusal) {
                reply.addProperty("status", ((Refusal) out).getMessage());
            } else {
                reply.addProperty("status", "ok");
                if (out != null) reply.add("result", store.gson.toJsonTree(out));
            }
            StubServer.log(label + " -> " + reply.get("status").getAsString());
            send(ex, 200, "application/json; charset=utf-8", store.gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /**
     * Seed "replyDelayMs": each request waits this long before it is served, as a round trip to a
     * distant server would (none by default).
     */
    private void pause() {
        Integer ms = store.section("replyDelayMs", Integer.class);
        if (ms == null) return;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Seed "contentReplies": a list of method names whose successful results are answered with
     * HTTP 202 and the bare result as the body (a String as its text, anything else as its JSON),
     * as the client also accepts; refusals keep the JSON envelope (none by default).
     */
    private boolean contentReply(String method) {
        String[] methods = store.section("contentReplies", String[].class);
        return methods != null && Arrays.asList(methods).contains(method);
    }

    private Object dispatch(String object, String method, JsonElement sessionJson, JsonObject args) throws Refusal {
        if (object == null) throw new Refusal("Bad request: no object");
        if (method == null) throw new Refusal("Bad request: no method");
        Map<String, Entry> service = routes.get(object);
        if (service == null) throw new Refusal("Unknown service " + object);
        Entry e = service.get(method);
        if (e == null) throw new Refusal("Unknown method " + method + " of service " + object);
        Session s = e.open ? null : checkSession(method, sessionJson);
        return e.handler.call(new Call(object, method, s, args, store));
    }

    private Session checkSession(String method, JsonElement sessionJson) throws Refusal {
        if (sessionJson == null || !sessionJson.isJsonObject()) {
            throw new Refusal("Not logged in: " + method + " needs a session");
        }
        JsonObject js = sessionJson.getAsJsonObject();
        String id = text(js, "SessionID");
        String user = text(js, "UserName");
        if (id == null) throw new Refusal("Not logged in: the session has no SessionID");
        Session s = store.sessions.get(id);
        if (s == null) throw new Refusal("Invalid session " + id + ": not logged in, logged out or expired");
        if (user == null || !user.equalsIgnoreCase(s.userName())) {
            throw new Refusal("Invalid session " + id + ": it was not issued to user " + user);
        }
        String pwd = text(js, "Pwd");
        if (pwd != null && !pwd.equals(s.user.Password)) {
            throw new Refusal("Invalid session " + id + ": wrong password for user " + s.userName());
        }
        return s;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
