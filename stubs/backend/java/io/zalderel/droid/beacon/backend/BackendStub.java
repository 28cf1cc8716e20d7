/*
 * Stands in for the Beacon REST API server (the Retrofit interfaces in data/cloud/service, base URL
 * .../beacon/1/) and for the dashboard's passphrase lookup (.../dashboard/public/passphrase-reset/
 * email-lookup.php), for the tests and the start. It runs in-process on a localhost port with the
 * JDK's HttpServer, keeps its state in memory (seeded from backend-seed.json on the class path),
 * checks AuthInterceptor's request signatures and encrypts locations as helpers/SecurityHelper does.
 */
package io.zalderel.droid.beacon.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BackendStub {
    private static final String API = "/beacon/1/", DASHBOARD = "/dashboard/";
    /** Same fixed IV as SecurityHelper. */
    private static final byte[] IV = hex("f5c4f911d403eff69716d0c64a686535");
    /** A fix is stale (teammate "needs check-in") this many seconds after it was taken. */
    private static final long STALE_AFTER = 1800;
    /** Cells per side of the grid that clusters map objects. */
    private static final int GRID = 4;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService pool;
    private final long started = now();

    private final JsonObject account;
    private final List<JsonObject> users = new ArrayList<>(), teams = new ArrayList<>(), layers = new ArrayList<>(),
            facilities = new ArrayList<>(), reports = new ArrayList<>(), documents = new ArrayList<>(),
            notifications = new ArrayList<>(), contacts = new ArrayList<>(), chats = new ArrayList<>(),
            fixes = new ArrayList<>();
    private final Map<String, String> pins = new HashMap<>(), printedPins = new HashMap<>(), shareLinks = new HashMap<>();
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private int seq = 1000;

    private BackendStub(int port) throws IOException {
        JsonObject seed;
        try (InputStream in = BackendStub.class.getResourceAsStream("/backend-seed.json")) {
            if (in == null) throw new IOException("backend-seed.json is not on the class path");
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        relativeTimes(seed);
        account = seed.getAsJsonObject("account");
        for (String k : new String[]{"users", "teams", "layers", "facilities", "reports", "documents", "mass_notifications", "contacts", "chats"}) {
            for (JsonElement e : seed.getAsJsonArray(k)) list(k).add(e.getAsJsonObject());
        }
        for (JsonObject u : users) {
            JsonObject fix = (JsonObject) u.remove("fix");
            if (fix == null) continue;
            // The seeded fix is stored as the app posts one: coordinates encrypted with the content key.
            JsonObject loc = new JsonObject();
            loc.add("t", new JsonPrimitive(BigDecimal.valueOf(fix.remove("t").getAsDouble())));
            loc.add("n", new JsonPrimitive(BigDecimal.valueOf(fix.remove("n").getAsDouble())));
            fix.addProperty("user_id", str(u, "id"));
            fix.addProperty("location_enc", encrypt(gson.toJson(loc), str(account, "content_key")));
            fixes.add(fix);
        }
        for (JsonObject c : chats) {
            for (JsonElement m : c.getAsJsonArray("messages")) {
                JsonObject msg = m.getAsJsonObject();
                msg.addProperty("conversation_id", str(c, "id"));
                msg.addProperty("author_name", str(byId(users, str(msg, "author_id")), "name"));
            }
        }
        // Binds to the loopback address only, so the stub answers plain HTTP from the same
        // machine; port 0 lets the system pick a free port, which port() then reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    // ------------------------------------------------------------------ public API for tests and the start

    /** Starts the stand-in on any free localhost port. */
    public static BackendStub start() throws IOException {
        return start(0);
    }

    public static BackendStub start(int port) throws IOException {
        return new BackendStub(port);
    }

    public void stop() {
        // stop ends the server at once and drops all in-memory state (users, fixes, chats,
        // records). A later start builds a new instance seeded again from backend-seed.json, so
        // nothing carries over between runs.
        server.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The API base, e.g. http://127.0.0.1:PORT/beacon/1/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + API;
    }

    /** The dashboard host root, e.g. http://127.0.0.1:PORT/dashboard/ */
    public String dashboardUrl() {
        return "http://127.0.0.1:" + port() + DASHBOARD;
    }

    /** The last PIN "sent by SMS" to the user with this email, or null. */
    public synchronized String lastPin(String email) {
        return printedPins.get(email.toLowerCase());
    }

    /**
     * Credentials as the PIN check hands them out (name, user_id, content_key, signing_key), for tests
     * that start signed in. Issues a signing key when the user has none yet.
     */
    public synchronized JsonObject credentials(String email) {
        JsonObject u = byEmail(email);
        return u == null ? null : issueCredentials(u);
    }

    /**
     * What the app sent, in order, by kind: location, message, chat_hide, contact, contact_delete, report, share,
     * trip, emergency, checkin, panic, ghosting, push_token, alive, registration, passphrase_reset;
     * "refused" holds the requests answered 401.
     */
    public synchronized List<JsonObject> received(String kind) {
        return new ArrayList<>(received.getOrDefault(kind, Collections.emptyList()));
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private static final class Reply {
        final int code;
        final JsonElement body;

        Reply(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    private static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = route(ex.getRequestMethod(), path, q, body, ex.getRequestHeaders());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in parsing or routing becomes a 500 whose msg.en holds the exception
            // text. The stack trace goes only to System.err.
            reply = error(500, "unknown", "The stand-in failed: " + e);
        }
        byte[] bytes = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }

    private Reply route(String method, String path, Map<String, String> q, String body, Headers headers) {
        JsonObject me;
        try {
            me = signer(method, path, headers);
        } catch (Refused r) {
            JsonObject o = new JsonObject();
            o.addProperty("method", method);
            o.addProperty("path", path);
            o.addProperty("user_id", headers.getFirst("X-SVBeacon-User"));
            record("refused", null, o);
            return error(401, "unknown", "The request signature does not match.");
        }
        if (path.startsWith(DASHBOARD)) {
            if (method.equals("GET") && path.equals(DASHBOARD + "public/passphrase-reset/email-lookup.php")) return passphraseLookup(q);
            return error(404, "not_found", "No such page.");
        }
        if (!path.startsWith(API)) return error(404, "not_found", "No such endpoint.");
        String call = method + " " + path.substring(API.length());
        if (is(call, "GET registrations/EMPTY")) return registration(q);
        if (is(call, "POST private/registrations")) return createAccount(object(body));
        // Everything else needs a signed request.
        if (me == null) return error(401, "unknown", "The request is not signed.");
        String[] a;
        if ((a = match(call, "GET users/_myself")) != null) return ok(userJson(me, true));
        if ((a = match(call, "PUT users/_myself")) != null) return putSelf(me, q, body);
        if ((a = match(call, "GET teams")) != null) return getTeams(me);
        if ((a = match(call, "GET accounts/*/configuration")) != null) {
            return a[0].equals(str(account, "id")) ? ok(account.get("configuration")) : error(404, "not_found", "No such account.");
        }
        if ((a = match(call, "POST users/*/conversations")) != null) return postMessage(user(a[0], me), object(body));
        // The user named in the path is ignored: every mass notification in the seed goes to every
        // caller, with request_checkin and location removed.
        if ((a = match(call, "GET users/*/notifications")) != null) return ok(array(notifications, "request_checkin", "location"));
        if ((a = match(call, "GET users/*/conversations")) != null) return getChats(user(a[0], me));
        if ((a = match(call, "GET users/*/conversations/messages/*")) != null) return getMessage(a[1]);
        if ((a = match(call, "GET users/*/conversations/*")) != null) return getChat(user(a[0], me), a[1], q);
        if ((a = match(call, "DELETE users/*/conversations/*")) != null) return hideChat(user(a[0], me), a[1]);
        if ((a = match(call, "POST users/*/contacts")) != null) return postContact(user(a[0], me), object(body));
        if ((a = match(call, "GET notifications/*")) != null) {
            JsonObject n = byId(notifications, a[0]);
            return n == null ? error(404, "not_found", "No such notification.") : ok(pub(n, "request_checkin", "location"));
        }
        if ((a = match(call, "POST locations/*")) != null) return postLocations(user(a[0], me), q, JsonParser.parseString(body));
        if ((a = match(call, "GET locations/*/_teammates")) != null) return getTeamLocations(user(a[0], me), q);
        if ((a = match(call, "GET locations/*")) != null) {
            JsonObject fix = lastFix(a[0]);
            return fix == null ? error(404, "not_found", "No location yet.") : ok(served(fix));
        }
        if ((a = match(call, "GET reports/private/geofences")) != null) return getGeofences(q);
        if ((a = match(call, "POST alerts/geofence/*/*")) != null) return trip(me, a[0], a[1]);
        if ((a = match(call, "GET feed")) != null) return getFeed(me, q);
        if ((a = match(call, "GET facilities")) != null) return getMapObjects(facilities, q);
        if ((a = match(call, "GET reports")) != null) return getMapObjects(reports, q);
        if ((a = match(call, "GET reports/*")) != null) {
            JsonObject r = byId(reports, a[0]);
            return r == null ? error(404, "not_found", "No such report.") : ok(reportJson(r));
        }
        if ((a = match(call, "POST reports")) != null) return postReport(me, object(body));
        if ((a = match(call, "GET layers")) != null) return ok(array(layers, "report_types"));
        if ((a = match(call, "GET objects")) != null) return search(me, q);
        if ((a = match(call, "GET documents")) != null) return getDocuments();
        if ((a = match(call, "POST emergencies/*")) != null) return emergency(me, a[0]);
        if ((a = match(call, "POST private/share")) != null) {
            record("share", me, object(body));
            return ok(new JsonObject());
        }
        if ((a = match(call, "GET private/share")) != null) return shareLink(q.get("rid"));
        if ((a = match(call, "GET contacts")) != null) return getContacts(me);
        if ((a = match(call, "DELETE contacts/*")) != null) return deleteContact(me, a[0]);
        return error(404, "not_found", "No such endpoint: " + call);
    }

    private static boolean is(String call, String pattern) {
        return match(call, pattern) != null;
    }

    /** Matches "METHOD a/b/c" against a pattern with * segments; returns the * values or null. */
    private static String[] match(String call, String pattern) {
        String[] c = call.split("/", -1), p = pattern.split("/", -1);
        if (c.length != p.length) return null;
        List<String> args = new ArrayList<>();
        for (int i = 0; i < c.length; i++) {
            if (p[i].equals("*") && !c[i].isEmpty()) args.add(c[i]);
            else if (!p[i].equals(c[i])) return null;
        }
        return args.toArray(new String[0]);
    }

    /**
     * AuthInterceptor signs "METHOD\npath\nuser_id\nts" with HMAC-SHA256 under the signing key and sends
     * X-SVBeacon-User, X-SVBeacon-TS and "Authorization: SVAuth1 sig". Unsigned requests give null.
     */
    private JsonObject signer(String method, String path, Headers h) throws Refused {
        String uid = h.getFirst("X-SVBeacon-User"), ts = h.getFirst("X-SVBeacon-TS"), auth = h.getFirst("Authorization");
        if (uid == null && ts == null && auth == null) return null;
        JsonObject u = byId(users, uid);
        String key = str(u, "signing_key");
        if (key == null || ts == null || auth == null || !auth.startsWith("SVAuth1 ")) throw new Refused();
        String expected = sign(method + "\n" + path + "\n" + uid + "\n" + ts, key);
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), auth.substring(8).getBytes(StandardCharsets.UTF_8))) {
            throw new Refused();
        }
        return u;
    }

    // ------------------------------------------------------------------ registration and users

    private Reply registration(Map<String, String> q) {
        String email = blankToNull(q.get("email")), phone = blankToNull(q.get("phone")), pin = blankToNull(q.get("pin"));
        if (email == null && phone == null) return error(400, "requires_all", "Enter your email address.");
        JsonObject u = email != null ? byEmail(email) : users.stream().filter(x -> samePhone(phone, str(x, "phone"))).findFirst().orElse(null);
        if (u == null) return error(404, "not_found", "No account uses this email address.", "de", "Kein Konto verwendet diese E-Mail-Adresse.");
        if (phone != null && !samePhone(phone, str(u, "phone"))) return error(403, "mismatch", "The phone number does not match this account.");
        if (pin == null) return ok(sendPin(u));
        if (!pin.equals(pins.get(str(u, "id")))) return error(403, "mismatch", "The PIN is not correct.");
        pins.remove(str(u, "id"));
        u.remove("signing_key");
        return ok(issueCredentials(u));
    }

    private Reply createAccount(JsonObject b) {
        String email = blankToNull(str(b, "email"));
        if (email == null) return error(400, "requires_all", "Enter your email address.");
        JsonObject u = byEmail(email);
        if (u != null && str(b, "phone") != null && !samePhone(str(b, "phone"), str(u, "phone"))) {
            return error(403, "mismatch", "The phone number does not match this account.");
        }
        if (u == null) {
            u = new JsonObject();
            u.addProperty("id", "u-" + (++seq));
            u.addProperty("name", str(b, "name") != null ? str(b, "name") : email);
            u.addProperty("email", email);
            u.addProperty("phone", str(b, "phone"));
            u.addProperty("created_on", now());
            u.addProperty("ghosting", 0);
            users.add(u);
        }
        record("registration", u, b);
        return ok(sendPin(u));
    }

    /** Makes a PIN and "texts" it: printed on System.out, as the SMS would deliver it. */
    private JsonObject sendPin(JsonObject u) {
        String pin = String.format("%06d", random.nextInt(1_000_000));
        pins.put(str(u, "id"), pin);
        printedPins.put(str(u, "email").toLowerCase(), pin);
        String to = str(u, "phone") != null ? str(u, "phone") : str(u, "email");
        System.out.println("[backend stub] SMS to " + to + ": Your Beacon PIN is " + pin);
        JsonObject o = new JsonObject();
        o.addProperty("user_id", str(u, "id"));
        return o;
    }

    private JsonObject issueCredentials(JsonObject u) {
        if (str(u, "signing_key") == null) {
            byte[] key = new byte[32];
            random.nextBytes(key);
            u.addProperty("signing_key", hexOf(key));
        }
        JsonObject o = new JsonObject();
        o.addProperty("name", str(u, "name"));
        o.addProperty("user_id", str(u, "id"));
        o.addProperty("content_key", str(account, "content_key"));
        o.addProperty("signing_key", str(u, "signing_key"));
        return o;
    }

    private Reply passphraseLookup(Map<String, String> q) {
        String email = blankToNull(q.get("email"));
        JsonObject u = email == null ? null : byEmail(email);
        if (u == null) return error(404, "not_found", "No account uses this email address.");
        // No email is sent here. The reset exists only as this System.out line and a
        // passphrase_reset record, and the reply is an empty object.
        System.out.println("[backend stub] email to " + str(u, "email") + ": a link to reset your dashboard passphrase");
        JsonObject o = new JsonObject();
        o.addProperty("email", str(u, "email"));
        record("passphrase_reset", u, o);
        return ok(new JsonObject());
    }

    /** users/_myself PUT: push token body, field map body ({"ghosting":"1"}, {"panicked":"1"}) or fields in the query (ci=1). */
    private Reply putSelf(JsonObject me, Map<String, String> q, String body) {
        JsonObject f = body.isBlank() ? new JsonObject() : object(body);
        q.forEach(f::addProperty);
        if (f.has("push_token")) {
            me.add("push_token", f.deepCopy());
            record("push_token", me, f);
        }
        if (f.has("ghosting")) {
            me.addProperty("ghosting", f.get("ghosting").getAsInt());
            record("ghosting", me, f);
        }
        if (f.has("panicked")) {
            me.addProperty("panicked", f.get("panicked").getAsInt());
            record("panic", me, f);
        }
        if (f.has("ci") && f.get("ci").getAsInt() == 1) {
            me.addProperty("panicked", 0);
            me.addProperty("checked_in_on", now());
            record("checkin", me, f);
        }
        if (f.size() == 0) record("alive", me, f);
        return ok(new JsonObject());
    }

    private Reply getTeams(JsonObject me) {
        JsonArray out = new JsonArray();
        for (JsonObject t : teamsOf(str(me, "id"))) {
            JsonObject o = new JsonObject();
            o.addProperty("id", str(t, "id"));
            o.addProperty("name", str(t, "name"));
            JsonArray members = new JsonArray();
            for (JsonElement id : t.getAsJsonArray("members")) members.add(userJson(byId(users, id.getAsString()), false));
            o.add("users", members);
            out.add(o);
        }
        return ok(out);
    }

    /** A User as the app reads it; the location is the last fix in the clear (as search shows it). */
    private JsonObject userJson(JsonObject u, boolean withKey) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "created_on", "ghosting"}) if (u.has(k)) o.add(k, u.get(k));
        o.addProperty("account_id", str(account, "id"));
        o.addProperty("account_name", str(account, "name"));
        if (withKey) o.addProperty("content_key", str(account, "content_key"));
        double[] p = fixPoint(lastFix(str(u, "id")));
        if (p != null) o.add("location", tn(p[0], p[1]));
        return o;
    }

    // ------------------------------------------------------------------ locations

    private Reply postLocations(JsonObject me, Map<String, String> q, JsonElement body) {
        List<JsonElement> items = new ArrayList<>();
        if (body.isJsonArray()) body.getAsJsonArray().forEach(items::add);
        else items.add(body);
        if (items.isEmpty() || !items.stream().allMatch(JsonElement::isJsonObject)) return error(400, "requires_all", "No location sent.");
        for (JsonElement e : items) {
            // Stored as the app sent it (location_enc stays encrypted), with the owner and time filled in.
            JsonObject fix = e.getAsJsonObject().deepCopy();
            fix.addProperty("user_id", str(me, "id"));
            if (!fix.has("created_on") || fix.get("created_on").getAsDouble() <= 0) fix.addProperty("created_on", now());
            if (!q.isEmpty()) fix.add("params", gson.toJsonTree(q));
            // The fix carries the app's ghost mode (0/1); -1 means "not set".
            if (fix.has("ghosted") && fix.get("ghosted").getAsInt() >= 0) me.addProperty("ghosting", fix.get("ghosted").getAsInt());
            fixes.add(fix);
            record("location", me, fix);
        }
        return ok(new JsonObject());
    }

    private Reply getTeamLocations(JsonObject me, Map<String, String> q) {
        Set<String> ids = new TreeSet<>();
        String team = blankToNull(q.get("t"));
        for (JsonObject t : team != null ? list(byId(teams, team)) : teamsOf(str(me, "id"))) {
            for (JsonElement id : t.getAsJsonArray("members")) ids.add(id.getAsString());
        }
        double[] ne = point(q.get("ne")), sw = point(q.get("sw"));
        JsonArray out = new JsonArray();
        for (String id : ids) {
            JsonObject fix = lastFix(id);
            if (fix == null) continue;
            double[] p = fixPoint(fix);
            if (ne != null && sw != null && (p == null || !inBox(p, ne, sw))) continue;
            out.add(served(fix));
        }
        return ok(out);
    }

    /** A stored fix as a UserLocation: the server adds the name, ghost mode, emergency and stale time. */
    private JsonObject served(JsonObject fix) {
        JsonObject o = pub(fix, "params");
        JsonObject u = byId(users, str(fix, "user_id"));
        o.addProperty("name", str(u, "name"));
        o.addProperty("ghosted", num(u, "ghosting"));
        if (num(u, "panicked") == 1) o.addProperty("emergency", 1);
        if (!o.has("emergency")) o.addProperty("emergency", 0);
        if (!o.has("stale_on")) o.addProperty("stale_on", o.get("created_on").getAsLong() + STALE_AFTER);
        return o;
    }

    private JsonObject lastFix(String userId) {
        for (int i = fixes.size() - 1; i >= 0; i--) if (userId.equals(str(fixes.get(i), "user_id"))) return fixes.get(i);
        return null;
    }

    /** The fix's coordinates, decrypted with the account's content key; null when there are none. */
    private double[] fixPoint(JsonObject fix) {
        if (fix == null || str(fix, "location_enc") == null) return null;
        try {
            JsonObject loc = JsonParser.parseString(decrypt(str(fix, "location_enc"), str(account, "content_key"))).getAsJsonObject();
            return new double[]{loc.get("t").getAsDouble(), loc.get("n").getAsDouble()};
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ reports, facilities, layers, geofences, feed

    /** facilities / reports: ne, sw ("lat,lng"), li (layer ids), cl=1 clusters them (the app asks below zoom 14). */
    private Reply getMapObjects(List<JsonObject> source, Map<String, String> q) {
        Set<String> li = ids(q.get("li"));
        double[] ne = point(q.get("ne")), sw = point(q.get("sw"));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject r : source) {
            if (li != null && !li.contains(str(r, "layer_id"))) continue;
            if (ne != null && sw != null && !inBox(where(r), ne, sw)) continue;
            hits.add(r);
        }
        if ("1".equals(q.get("cl"))) return ok(cluster(hits, ne, sw));
        JsonArray out = new JsonArray();
        hits.forEach(r -> out.add(reportJson(r)));
        return ok(out);
    }

    /** Groups objects by a GRID x GRID grid over the box; cells with more than one become a Cluster. */
    private JsonArray cluster(List<JsonObject> items, double[] ne, double[] sw) {
        if (ne == null || sw == null) {
            ne = new double[]{-90, -180};
            sw = new double[]{90, 180};
            for (JsonObject r : items) {
                double[] p = where(r);
                ne = new double[]{Math.max(ne[0], p[0]), Math.max(ne[1], p[1])};
                sw = new double[]{Math.min(sw[0], p[0]), Math.min(sw[1], p[1])};
            }
        }
        double height = ne[0] - sw[0], width = ne[1] - sw[1];
        if (width < 0) width += 360;
        Map<Integer, List<JsonObject>> cells = new LinkedHashMap<>();
        for (JsonObject r : items) {
            double[] p = where(r);
            double dx = p[1] - sw[1];
            if (dx < 0) dx += 360;
            int row = height <= 0 ? 0 : Math.min(GRID - 1, (int) ((p[0] - sw[0]) / height * GRID));
            int col = width <= 0 ? 0 : Math.min(GRID - 1, (int) (dx / width * GRID));
            cells.computeIfAbsent(row * GRID + col, k -> new ArrayList<>()).add(r);
        }
        JsonArray out = new JsonArray();
        for (List<JsonObject> cell : cells.values()) {
            if (cell.size() == 1) {
                out.add(reportJson(cell.get(0)));
                continue;
            }
            double lat = 0, lng = 0, minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
            for (JsonObject r : cell) {
                double[] p = where(r);
                lat += p[0];
                lng += p[1];
                minLat = Math.min(minLat, p[0]);
                maxLat = Math.max(maxLat, p[0]);
                minLng = Math.min(minLng, p[1]);
                maxLng = Math.max(maxLng, p[1]);
            }
            JsonObject c = new JsonObject();
            c.addProperty("report_type", "cluster");
            c.addProperty("count", cell.size());
            c.addProperty("latitude", lat / cell.size());
            c.addProperty("longitude", lng / cell.size());
            JsonObject box = new JsonObject();
            box.add("ne", tn(maxLat, maxLng));
            box.add("sw", tn(minLat, minLng));
            c.add("bounding_box", box);
            out.add(c);
        }
        return out;
    }

    /** A report (with report_type) or a facility (without), without the stand-in's own keys. */
    private static JsonObject reportJson(JsonObject r) {
        return pub(r, "layer_id", "alert", "geofence", "created_by", "created_by_name");
    }

    private Reply postReport(JsonObject me, JsonObject b) {
        if (str(b, "title") == null || !b.has("location") || where(b) == null) return error(400, "requires_all", "A report needs a title and a location.");
        JsonObject r = b.deepCopy();
        r.addProperty("id", "r-" + (++seq));
        if (str(r, "notes") == null) r.addProperty("notes", "");
        r.addProperty("created_on", now());
        r.addProperty("created_by", str(me, "id"));
        r.addProperty("created_by_name", str(me, "name"));
        r.addProperty("layer_id", layerFor(str(r, "report_type")));
        reports.add(r);
        record("report", me, r);
        return ok(reportJson(r));
    }

    /** The report layer that lists the type, else the first report layer. */
    private String layerFor(String type) {
        String first = null;
        for (JsonObject l : layers) {
            if ("facilities".equals(str(l, "type"))) continue;
            if (first == null) first = str(l, "id");
            if (type != null && l.has("report_types")) {
                for (JsonElement t : l.getAsJsonArray("report_types")) if (t.getAsString().equalsIgnoreCase(type)) return str(l, "id");
            }
        }
        return first;
    }

    /** Fences of reports and facilities; near/within (meters) filter unless near is null island (the app sends 0,0). */
    private Reply getGeofences(Map<String, String> q) {
        double[] near = point(q.get("near"));
        double within = q.containsKey("within") ? Double.parseDouble(q.get("within")) : Double.MAX_VALUE;
        boolean filter = near != null && (Math.abs(near[0]) >= 1 || Math.abs(near[1]) >= 1);
        JsonArray out = new JsonArray();
        for (JsonObject r : concat(reports, facilities)) {
            JsonObject g = r.getAsJsonObject("geofence");
            if (g == null) continue;
            boolean close = !filter;
            for (JsonElement p : g.getAsJsonArray("points")) close |= filter && km(near, where(p.getAsJsonObject())) * 1000 <= within;
            if (!close) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", str(g, "id"));
            o.addProperty("title", str(r, "title"));
            o.addProperty("geofence_type", str(g, "type"));
            o.addProperty("notes", str(r, "notes"));
            o.add("report", reportJson(r));
            o.add("points", g.get("points"));
            out.add(o);
        }
        return ok(out);
    }

    private Reply trip(JsonObject me, String reportId, String event) {
        JsonObject r = byId(concat(reports, facilities), reportId);
        if (r == null || !r.has("geofence")) return error(404, "not_found", "No geofence on this report.");
        if (!event.equals("enter") && !event.equals("exit")) return error(400, "unknown", "The event is enter or exit.");
        JsonObject o = new JsonObject();
        o.addProperty("report_id", reportId);
        o.addProperty("geofence_id", str(r.getAsJsonObject("geofence"), "id"));
        o.addProperty("event", event);
        record("trip", me, o);
        return ok(new JsonObject());
    }

    /**
     * feed?alerts=1: mass notifications and the reports flagged as alerts; feed?radius=N: mass
     * notifications and the reports within N km of the user's last fix. layers limits the reports.
     */
    private Reply getFeed(JsonObject me, Map<String, String> q) {
        Set<String> li = ids(q.get("layers"));
        boolean alerts = "1".equals(q.get("alerts"));
        Double radius = q.containsKey("radius") ? Double.valueOf(q.get("radius")) : null;
        double[] here = fixPoint(lastFix(str(me, "id")));
        List<JsonObject> entries = new ArrayList<>();
        for (JsonObject r : reports) {
            if (li != null && !li.contains(str(r, "layer_id"))) continue;
            Double distance = here == null ? null : km(here, where(r));
            if (alerts && !(r.has("alert") && r.get("alert").getAsBoolean())) continue;
            if (!alerts && radius != null && (distance == null || distance > radius)) continue;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "title", "created_on", "created_by", "created_by_name", "location"}) if (r.has(k)) o.add(k, r.get(k));
            o.addProperty("description", str(r, "notes"));
            if (distance != null) o.addProperty("distance", distance);
            entries.add(entry("report", o));
        }
        for (JsonObject n : notifications) {
            JsonObject o = pub(n, "custom_message", "account_id");
            o.addProperty("description", str(n, "custom_message"));
            entries.add(entry("notification", o));
        }
        entries.sort(Comparator.comparingDouble((JsonObject e) -> e.getAsJsonObject("object").get("created_on").getAsDouble()).reversed());
        JsonArray out = new JsonArray();
        entries.forEach(out::add);
        return ok(out);
    }

    private static JsonObject entry(String type, JsonObject object) {
        JsonObject e = new JsonObject();
        e.addProperty("type", type);
        e.add("object", object);
        return e;
    }

    // ------------------------------------------------------------------ search, documents, sharing, emergencies

    /** objects?loc=1&expand=1&q&types&layers&max_overall&teams: users, reports and facilities whose name holds q. */
    private Reply search(JsonObject me, Map<String, String> q) {
        String text = q.getOrDefault("q", "").toLowerCase();
        Set<String> types = ids(q.get("types")), li = ids(q.get("layers")), teamIds = ids(q.get("teams"));
        int max = q.containsKey("max_overall") ? Integer.parseInt(q.get("max_overall")) : Integer.MAX_VALUE;
        JsonObject out = new JsonObject();
        int[] left = {max};
        if (types == null || types.contains("users")) {
            JsonArray a = new JsonArray();
            for (JsonObject u : users) {
                boolean inTeams = teamIds == null || teamsOf(str(u, "id")).stream().anyMatch(t -> teamIds.contains(str(t, "id")));
                if (left[0] > 0 && inTeams && str(u, "name").toLowerCase().contains(text)) {
                    a.add(userJson(u, false));
                    left[0]--;
                }
            }
            out.add("users", a);
        }
        for (String kind : new String[]{"reports", "facilities"}) {
            if (types != null && !types.contains(kind)) continue;
            JsonArray a = new JsonArray();
            for (JsonObject r : kind.equals("reports") ? reports : facilities) {
                if (left[0] > 0 && (li == null || li.contains(str(r, "layer_id"))) && str(r, "title").toLowerCase().contains(text)) {
                    a.add(reportJson(r));
                    left[0]--;
                }
            }
            out.add(kind, a);
        }
        // The stand-in knows no places of its own.
        if (types == null || types.contains("google_places")) out.add("google_places", new JsonArray());
        return ok(out);
    }

    private Reply getDocuments() {
        JsonArray out = new JsonArray();
        for (JsonObject d : documents) {
            JsonObject o = d.deepCopy();
            // Seed links holding {dashboard} point at this stub's dashboard root. There route
            // answers only the passphrase lookup and gives 404 for any other page.
            o.addProperty("link", str(d, "link").replace("{dashboard}", dashboardUrl()));
            out.add(o);
        }
        return ok(out);
    }

    private Reply shareLink(String reportId) {
        if (reportId != null && byId(reports, reportId) == null) return error(404, "not_found", "No such report.");
        String key = reportId == null ? "" : reportId;
        // A link is made once per report id, kept until stop, and a missing rid shares the "" key.
        // Its dashboard share/ path is not one that route serves, so opening it gives 404.
        String link = shareLinks.computeIfAbsent(key, k -> dashboardUrl() + "share/" + Long.toHexString(random.nextLong() & Long.MAX_VALUE));
        JsonObject o = new JsonObject();
        o.addProperty("share_link", link);
        return ok(o);
    }

    /** POST emergencies/{phone}: the contact is "texted" (printed) that the user raised an alert. */
    private Reply emergency(JsonObject me, String phone) {
        System.out.println("[backend stub] SMS to " + phone + ": " + str(me, "name") + " has raised an alert in Beacon.");
        JsonObject o = new JsonObject();
        o.addProperty("phone", phone);
        record("emergency", me, o);
        return ok(new JsonObject());
    }

    // ------------------------------------------------------------------ contacts

    private Reply getContacts(JsonObject me) {
        JsonArray out = new JsonArray();
        for (JsonObject c : contacts) {
            if (str(me, "id").equals(str(c, "user_id")) || str(account, "id").equals(str(c, "owner_account_id"))) out.add(pub(c, "user_id"));
        }
        return ok(out);
    }

    /** Stores the contact for the user; a contact with the same phone is replaced. */
    private Reply postContact(JsonObject me, JsonObject b) {
        if (str(b, "phone") == null) return error(400, "requires_all", "A contact needs a phone number.");
        JsonObject c = b.deepCopy();
        if (str(c, "id") == null) c.addProperty("id", "c-" + (++seq));
        c.addProperty("user_id", str(me, "id"));
        contacts.removeIf(x -> str(me, "id").equals(str(x, "user_id")) && samePhone(str(x, "phone"), str(c, "phone")));
        contacts.add(c);
        record("contact", me, c);
        return ok(pub(c, "user_id"));
    }

    private Reply deleteContact(JsonObject me, String id) {
        JsonObject c = byId(contacts, id);
        if (c == null || !str(me, "id").equals(str(c, "user_id"))) return error(404, "not_found", "No such contact.");
        contacts.remove(c);
        record("contact_delete", me, c);
        return ok(new JsonObject());
    }

    // ------------------------------------------------------------------ conversations

    /** Posts body.message to chat body.id, or to the chat of body.participants ("user:x", "team:y"), made if new. */
    private Reply postMessage(JsonObject me, JsonObject b) {
        String myId = str(me, "id");
        JsonObject chat = null;
        if (str(b, "id") != null) {
            chat = byId(chats, str(b, "id"));
            if (chat == null || !visible(chat, myId)) return error(404, "not_found", "No such conversation.");
        } else {
            if (!b.has("participants") || !b.get("participants").isJsonArray()) return error(400, "requires_all", "Participants are missing.");
            Set<String> who = new TreeSet<>();
            b.getAsJsonArray("participants").forEach(p -> who.add(p.getAsString()));
            who.add("user:" + myId);
            for (JsonObject c : chats) if (participants(c).equals(who)) chat = c;
            if (chat == null) {
                chat = new JsonObject();
                chat.addProperty("id", "chat-" + (++seq));
                chat.add("participants", gson.toJsonTree(who));
                chat.addProperty("created_on", now());
                chat.add("messages", new JsonArray());
                chats.add(chat);
            }
        }
        JsonObject in = b.has("message") && b.get("message").isJsonObject() ? b.getAsJsonObject("message") : new JsonObject();
        if (str(in, "msg") == null) return error(400, "requires_all", "The message is empty.");
        JsonObject m = new JsonObject();
        m.addProperty("id", "m-" + (++seq));
        m.addProperty("conversation_id", str(chat, "id"));
        m.addProperty("msg", str(in, "msg"));
        m.addProperty("author_id", myId);
        m.addProperty("author_name", str(me, "name"));
        m.addProperty("message_ts", in.has("message_ts") && in.get("message_ts").getAsDouble() > 0 ? in.get("message_ts").getAsLong() : now());
        chat.getAsJsonArray("messages").add(m);
        chat.remove("hidden");
        JsonObject sent = m.deepCopy();
        sent.add("participants", chat.get("participants"));
        record("message", me, sent);
        return ok(chatJson(chat));
    }

    private Reply getChats(JsonObject me) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject c : chats) {
            boolean hidden = c.has("hidden") && c.getAsJsonArray("hidden").contains(new JsonPrimitive(str(me, "id")));
            if (visible(c, str(me, "id")) && !hidden && c.getAsJsonArray("messages").size() > 0) mine.add(c);
        }
        mine.sort(Comparator.comparingDouble((JsonObject c) -> lastMessage(c).get("message_ts").getAsDouble()).reversed());
        JsonArray out = new JsonArray();
        mine.forEach(c -> out.add(chatJson(c)));
        return ok(out);
    }

    /** One chat with its messages newest first; page (from 1) and page_size cut them when given. */
    private Reply getChat(JsonObject me, String chatId, Map<String, String> q) {
        JsonObject chat = byId(chats, chatId);
        if (chat == null || !visible(chat, str(me, "id"))) return error(404, "not_found", "No such conversation.");
        List<JsonElement> all = new ArrayList<>();
        chat.getAsJsonArray("messages").forEach(all::add);
        Collections.reverse(all);
        int size = q.containsKey("page_size") ? Integer.parseInt(q.get("page_size")) : all.size();
        int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
        JsonArray messages = new JsonArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(all.size(), page * size); i++) messages.add(all.get(i));
        JsonObject o = chatJson(chat);
        o.add("messages", messages);
        return ok(o);
    }

    private Reply getMessage(String messageId) {
        for (JsonObject c : chats) {
            for (JsonElement m : c.getAsJsonArray("messages")) if (messageId.equals(str(m.getAsJsonObject(), "id"))) return ok(m);
        }
        return error(404, "not_found", "No such message.");
    }

    /** Hides the conversation from this user's list until someone writes in it again. */
    private Reply hideChat(JsonObject me, String chatId) {
        JsonObject chat = byId(chats, chatId);
        if (chat == null || !visible(chat, str(me, "id"))) return error(404, "not_found", "No such conversation.");
        if (!chat.has("hidden")) chat.add("hidden", new JsonArray());
        chat.getAsJsonArray("hidden").add(str(me, "id"));
        JsonObject o = new JsonObject();
        o.addProperty("conversation_id", chatId);
        record("chat_hide", me, o);
        return ok(new JsonObject());
    }

    /** A Chat as the app reads it: participants as {"user:id": name, "team:id": name}, last_message. */
    private JsonObject chatJson(JsonObject chat) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(chat, "id"));
        o.addProperty("created_on", chat.get("created_on").getAsLong());
        JsonObject names = new JsonObject();
        for (String p : participants(chat)) {
            String[] kv = p.split(":", 2);
            JsonObject who = kv.length < 2 ? null : byId(kv[0].equals("team") ? teams : users, kv[1]);
            names.addProperty(p, who == null ? p : str(who, "name"));
        }
        o.add("participants", names);
        JsonObject last = lastMessage(chat);
        if (last != null) o.add("last_message", last);
        return o;
    }

    private static Set<String> participants(JsonObject chat) {
        Set<String> who = new TreeSet<>();
        chat.getAsJsonArray("participants").forEach(p -> who.add(p.getAsString()));
        return who;
    }

    private boolean visible(JsonObject chat, String userId) {
        for (String p : participants(chat)) {
            if (p.equals("user:" + userId)) return true;
            if (p.startsWith("team:") && teamsOf(userId).stream().anyMatch(t -> p.equals("team:" + str(t, "id")))) return true;
        }
        return false;
    }

    private static JsonObject lastMessage(JsonObject chat) {
        JsonArray m = chat.getAsJsonArray("messages");
        return m.size() == 0 ? null : m.get(m.size() - 1).getAsJsonObject();
    }

    // ------------------------------------------------------------------ helpers

    private List<JsonObject> list(String seedKey) {
        switch (seedKey) {
            case "users": return users;
            case "teams": return teams;
            case "layers": return layers;
            case "facilities": return facilities;
            case "reports": return reports;
            case "documents": return documents;
            case "mass_notifications": return notifications;
            case "contacts": return contacts;
            default: return chats;
        }
    }

    private static List<JsonObject> list(JsonObject o) {
        return o == null ? Collections.emptyList() : Collections.singletonList(o);
    }

    private static List<JsonObject> concat(List<JsonObject> a, List<JsonObject> b) {
        List<JsonObject> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    private List<JsonObject> teamsOf(String userId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : teams) if (t.getAsJsonArray("members").contains(new JsonPrimitive(userId))) out.add(t);
        return out;
    }

    /** The user named in the path, or the signer when the path names nobody known. */
    private JsonObject user(String id, JsonObject me) {
        JsonObject u = byId(users, id);
        return u != null ? u : me;
    }

    private static JsonObject byId(List<JsonObject> list, String id) {
        if (id == null) return null;
        for (JsonObject o : list) if (id.equals(str(o, "id"))) return o;
        return null;
    }

    private JsonObject byEmail(String email) {
        for (JsonObject u : users) if (email.equalsIgnoreCase(str(u, "email"))) return u;
        return null;
    }

    private void record(String kind, JsonObject who, JsonObject data) {
        JsonObject o = data.deepCopy();
        if (who != null && !o.has("user_id")) o.addProperty("user_id", str(who, "id"));
        if (!o.has("created_on")) o.addProperty("created_on", now());
        received.computeIfAbsent(kind, k -> new ArrayList<>()).add(o);
    }

    /** A copy without the given keys. */
    private static JsonObject pub(JsonObject o, String... drop) {
        JsonObject c = o.deepCopy();
        for (String k : drop) c.remove(k);
        return c;
    }

    private static JsonArray array(List<JsonObject> list, String... drop) {
        JsonArray a = new JsonArray();
        list.forEach(o -> a.add(pub(o, drop)));
        return a;
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    /** The error form LoginResponse reads: {"err": code, "msg": {"en": text, other language: text ...}}. */
    private static Reply error(int status, String err, String message, String... otherLanguages) {
        JsonObject o = new JsonObject(), msg = new JsonObject();
        msg.addProperty("en", message);
        for (int i = 0; i + 1 < otherLanguages.length; i += 2) msg.addProperty(otherLanguages[i], otherLanguages[i + 1]);
        o.addProperty("err", err);
        o.add("msg", msg);
        return new Reply(status, o);
    }

    private static String str(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? null : o.get(k).getAsString();
    }

    private static int num(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? 0 : o.get(k).getAsInt();
    }

    private JsonObject object(String body) {
        JsonElement e = body == null || body.isBlank() ? null : JsonParser.parseString(body);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }

    private static boolean samePhone(String a, String b) {
        return a != null && b != null && a.replaceAll("\\D", "").equals(b.replaceAll("\\D", ""));
    }

    /** Comma list, or null (no filter) when absent or empty. */
    private static Set<String> ids(String csv) {
        return csv == null || csv.isBlank() ? null : new HashSet<>(Arrays.asList(csv.split(",")));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Seed times below zero are relative to the start. */
    private void relativeTimes(JsonElement e) {
        if (e.isJsonArray()) e.getAsJsonArray().forEach(this::relativeTimes);
        if (!e.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
            boolean time = m.getKey().equals("created_on") || m.getKey().equals("message_ts");
            if (time && m.getValue().isJsonPrimitive() && m.getValue().getAsDouble() < 0) m.setValue(new JsonPrimitive(started + m.getValue().getAsLong()));
            else relativeTimes(m.getValue());
        }
    }

    // ------------------------------------------------------------------ geometry

    /** "lat,lng" as [lat, lng], or null. */
    private static double[] point(String s) {
        if (s == null || !s.contains(",")) return null;
        String[] p = s.split(",");
        try {
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The position of a report ({t,n}), facility ({lat,lon}) or point ({t,n}). */
    private static double[] where(JsonObject r) {
        JsonObject l = r.has("location") && r.get("location").isJsonObject() ? r.getAsJsonObject("location") : r;
        if (l.has("t") && l.has("n")) return new double[]{l.get("t").getAsDouble(), l.get("n").getAsDouble()};
        if (l.has("lat") && l.has("lon")) return new double[]{l.get("lat").getAsDouble(), l.get("lon").getAsDouble()};
        return null;
    }

    private static boolean inBox(double[] p, double[] ne, double[] sw) {
        if (p == null || p[0] > ne[0] || p[0] < sw[0]) return false;
        return sw[1] <= ne[1] ? p[1] >= sw[1] && p[1] <= ne[1] : p[1] >= sw[1] || p[1] <= ne[1];
    }

    private static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static JsonObject tn(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("t", lat);
        o.addProperty("n", lng);
        return o;
    }

    // ------------------------------------------------------------------ the app's encodings (SecurityHelper)

    /** Base64 of HMAC-SHA256(message) under the key's UTF-8 bytes, without the trailing "=". */
    static String sign(String message, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().withoutPadding().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES/CBC/PKCS5Padding with the hex content key and the fixed IV, Base64 in 76-character lines. */
    static String encrypt(String plain, String keyHex) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(keyHex), "AES"), new IvParameterSpec(IV));
            byte[] lf = {'\n'};
            return Base64.getMimeEncoder(76, lf).encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8))) + "\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String decrypt(String base64, String keyHex) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex(keyHex), "AES"), new IvParameterSpec(IV));
        return new String(c.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static String hexOf(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
