// Stand-in for the app's application server (test/dev use only).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.lang.reflect.Type;

/** One request as a handler sees it: who calls (session), what (args), and the store. */
public final class Call {
    public final String object;
    public final String method;
    /** The caller's live session; null only for methods registered as open. */
    public final Session session;
    public final JsonObject args;
    public final Store store;

    Call(String object, String method, Session session, JsonObject args, Store store) {
        this.object = object;
        this.method = method;
        this.session = session;
        this.args = args;
        this.store = store;
    }

    /** The raw arg; null when absent, JSON null, or the client's "NULL" literal. */
    public JsonElement raw(String name) {
        JsonElement e = args.get(name);
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().equals("NULL")) return null;
        return e;
    }

    /** A string arg, or null (see {@link #raw}). */
    public String str(String name) {
        JsonElement e = raw(name);
        return e == null ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A string arg that must be there and not blank. */
    public String need(String name) throws Refusal {
        String s = str(name);
        if (s == null || s.isBlank()) throw new Refusal("Missing argument " + name + " for " + method);
        return s;
    }

    /** An arg read into a type (a class, or a TypeToken's type for lists); null when absent. */
    public <T> T arg(String name, Type type) throws Refusal {
        JsonElement e = raw(name);
        if (e == null) return null;
        try {
            return store.gson.fromJson(e, type);
        } catch (RuntimeException ex) {
            throw new Refusal("Argument " + name + " for " + method + " is malformed: " + ex.getMessage());
        }
    }
}
