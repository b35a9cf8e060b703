// Stands in for the Kalender relay, the maker's sync server that Sync.java talks to (not available
// here): a small in-memory relay for one household, speaking the protocol the app implies.
package app.kalender.relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /sync for the people of a household read from a data file
 * ({"people": [{id, name, key}], "marks": [{id, day, lines}]}); everything else is kept in memory.
 */
public final class Relay {
    private final HttpServer server;
    /** Person id → name, and person id → key. */
    private final Map<String, String> names = new LinkedHashMap<>(), keys = new HashMap<>();
    /** Entry id → entry as stored, with the seq of its last change. */
    private final Map<String, JSONObject> items = new LinkedHashMap<>();
    private final Map<String, Long> seqOf = new HashMap<>();
    /** Entry id → "v" of its last live version, so a tombstone reaches whoever saw the entry. */
    private final Map<String, Object> seenBy = new HashMap<>();
    private long seq;

    /** Args: data file, port. Prints each person's pairing code. */
    public static void main(String[] args) throws Exception {
        Relay r = start(new File(args[0]), Integer.parseInt(args[1]));
        for (Map.Entry<String, String> p : r.names.entrySet())
            System.out.println(p.getValue() + ": " + r.code(p.getKey()));
    }

    /** Starts the relay on 127.0.0.1; port 0 takes a free port. */
    public static Relay start(File data, int port) throws IOException, JSONException {
        return new Relay(new JSONObject(new String(Files.readAllBytes(data.toPath()),
                StandardCharsets.UTF_8)), port);
    }

    private Relay(JSONObject data, int port) throws IOException, JSONException {
        JSONArray people = data.getJSONArray("people");
        for (int i = 0; i < people.length(); i++) {
            JSONObject p = people.getJSONObject(i);
            names.put(p.getString("id"), p.getString("name"));
            keys.put(p.getString("id"), p.getString("key"));
        }
        JSONArray marks = data.optJSONArray("marks");
        for (int i = 0; marks != null && i < marks.length(); i++) {
            JSONObject m = marks.getJSONObject(i);
            JSONArray lines = m.getJSONArray("lines");
            StringBuilder x = new StringBuilder();
            for (int j = 0; j < lines.length(); j++)
                x.append(j > 0 ? "\n" : "").append(lines.getString(j));
            store(m.getString("id"), new JSONObject().put("k", "b").put("d", m.getString("day"))
                    .put("x", x.toString()).put("u", System.currentTimeMillis()));
        }
        server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sync", this::sync);
        server.start();
    }

    /** The relay's own address. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A person's pairing code. */
    public String code(String person) {
        return url() + "/?app=kalender&key=" + keys.get(person);
    }

    public void stop() {
        server.stop(0);
    }

    private void store(String id, JSONObject e) {
        if (e.optInt("z") == 0) seenBy.put(id, e.opt("v"));
        items.put(id, e);
        seqOf.put(id, ++seq);
    }

    private synchronized void sync(HttpExchange ex) throws IOException {
        String me = null, key = ex.getRequestHeaders().getFirst("X-Calendar-Key");
        for (Map.Entry<String, String> k : keys.entrySet()) if (k.getValue().equals(key)) me = k.getKey();
        if (!ex.getRequestMethod().equals("POST")) { send(ex, 405, ""); return; }
        if (me == null) { send(ex, 401, ""); return; }
        try {
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            JSONObject in = req.optJSONObject("items");
            if (in != null) for (Iterator<String> i = in.keys(); i.hasNext(); ) {
                String id = i.next();
                JSONObject e = in.getJSONObject(id), old = items.get(id);
                // Marks only come down; nobody overwrites another's entry; the newer u wins.
                if (e.optString("k").equals("b") || old != null && (!old.optString("o").equals(me)
                        || old.optLong("u") >= e.optLong("u"))) continue;
                store(id, e.put("o", me));
            }
            JSONObject out = new JSONObject();
            for (Map.Entry<String, JSONObject> e : items.entrySet()) {
                String id = e.getKey();
                if (seqOf.get(id) > req.optLong("since") && sees(me, e.getValue(), seenBy.get(id)))
                    out.put(id, e.getValue());
            }
            send(ex, 200, new JSONObject().put("v", 3).put("me", me)
                    .put("people", new JSONObject(names)).put("seq", seq).put("items", out).toString());
        } catch (JSONException e) {
            send(ex, 400, "");
        }
    }

    /** Own entries and marks; others' events by their "v"; others' notes and m entries never. */
    private static boolean sees(String me, JSONObject e, Object v) {
        String k = e.optString("k");
        if (k.equals("b") || e.optString("o").equals(me)) return true;
        if (!k.equals("e")) return false;
        if (v instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) v).length(); i++)
                if (me.equals(((JSONArray) v).optString(i))) return true;
            return false;
        }
        // "a" everyone, "a!x,y" everyone but x and y, absent only the maker.
        String s = v instanceof String ? (String) v : "";
        return s.startsWith("a")
                && !(s.startsWith("a!") && Arrays.asList(s.substring(2).split(",")).contains(me));
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
