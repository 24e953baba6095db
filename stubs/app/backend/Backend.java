/*
 * Stand-in for the app's backend server, not the real service: a small HTTP server on loopback
 * (the JDK's com.sun.net.httpserver) that keeps organizations, users, login tokens, tasks, items and
 * location reports in memory, loaded from seed.json beside this file (an org_data entry naming an
 * "organization" is that organization's alone; task and item times given as HH:mm:ss are placed
 * on today; created_at and updated_at are stamped in +0700 wall time, as the app reads them, and a
 * new task gets both the same). Paths are served under /v1/ and /v2/
 * (a v1 item answers in "collection", v2 in "data"); other paths get the JDK's bare 404. Every call except
 * org_login, login and the OSRM-shaped /route/v1/driving/ needs the Bearer token that login returned.
 * Users with mfa_enabled get a second login step: an emailed code (kept in received("mail")) or a TOTP
 * from their authenticator secret; account/mfa/status gives when MFA was switched on (the seed's
 * mfa_enabled_at, or when account/mfa/enable took it). /org/ serves what the organization's data
 * points at (seed strings "${backend}" become this server's URL): the pull-refresh hook and the panic endpoint (checked by
 * x-api-key), the AWB validation (detail[] from the seed's awbs) and the More-menu value row (a
 * user's task count). POST log takes the app's error
 * reports. received(name) gives what each was sent.
 * Tests: Backend.start(0) on a free port, then ApiRequester.baseUrl = backend.url().
 * By hand: mvn -o -q compile exec:java -Dexec.mainClass=app.backend.Backend -Dexec.classpathScope=compile [-Dbackend.port=8080]
 */
package app.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
    private static final String LOGIN_FAILED = "Login failed, please check your email or password.";

    private final HttpServer server;
    private final JSONObject seed;
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, JSONObject> tasks = new LinkedHashMap<>();
    private final Map<String, JSONObject> items = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private final Map<String, String> pendingMfa = new HashMap<>();
    private int nextId = 1000;

    /** A failed request: answered with {status:false, message} and this HTTP code. */
    private static final class Reply extends Exception {
        final int code;

        Reply(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private Backend(int port, String seedFile) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8).replace("${backend}", url()));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (String kind : new String[] {"tasks", "items"}) {
            for (JSONObject record : list(seed.getJSONArray(kind))) {
                for (String field : keys(record)) {
                    if (field.endsWith("Time") && record.optString(field).matches("\\d\\d:\\d\\d:\\d\\d")) record.put(field, today + " " + record.getString(field));
                }
                (kind.equals("tasks") ? tasks : items).put(record.optString("taskId", record.optString("itemRefId")), record);
            }
        }
        for (String context : new String[] {"/v1/", "/v2/", "/route/", "/org/"}) server.createContext(context, this::handle);
        server.start();
    }

    /** Starts on the given port (0 picks a free one) with the seed file named by -Dbackend.seed. */
    public static Backend start(int port) throws IOException, JSONException {
        return new Backend(port, System.getProperty("backend.seed", "stubs/app/backend/seed.json"));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** What the org endpoints, the location reports and the mail out were sent, oldest first. */
    public synchronized List<JSONObject> received(String name) {
        return new ArrayList<>(received.getOrDefault(name, new ArrayList<>()));
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8080));
        System.out.println("Backend stand-in at " + backend.url() + " (point the app at it with -Dapp.api.baseUrl=" + backend.url() + ")");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object answer;
        try {
            answer = route(ex);
        } catch (Reply | JSONException | RuntimeException e) {
            code = e instanceof Reply ? ((Reply) e).code : 400;
            answer = "{\"status\":false,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange ex) throws Reply, IOException, JSONException {
        List<String> path = new ArrayList<>(Arrays.asList(ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/")));
        String method = ex.getRequestMethod();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
        if (path.get(0).equals("route")) return osrmRoute(path.get(path.size() - 1));
        if (path.get(0).equals("org") && !path.get(1).equals("module")) return orgEndpoint(path.get(1), ex, body, query);
        String version = path.remove(0);
        if (path.isEmpty()) throw new Reply(404, "Data not found");
        String resource = path.get(0).equals("account") ? String.join("/", path) : path.get(0);
        String id = path.size() > 1 ? path.get(1) : null;
        if (resource.equals("org_login")) return orgLogin(body);
        if (resource.equals("login")) return login(body);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JSONObject user = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (user == null) throw new Reply(401, LOGIN_FAILED);
        switch (method + " " + resource) {
            case "PUT logout":
                tokens.values().remove(user);
                return ok().put("message", "Logged out");
            case "GET app-view":
                return seed.getJSONArray("app_view");
            case "GET org-data":
                return orgData(user, id == null ? null : path.get(path.size() - 1), "1".equals(query.get("is_public")));
            case "GET keys":
                return new JSONObject().put("data", seed.getJSONObject("keys"));
            case "GET task_type":
                return taskTypes(id, "true".equals(query.get("is_allowed_to_create")));
            case "GET task":
                if (id != null) return find(tasks, id, "Data not found");
                return new JSONObject().put("data", select(tasks, query, "taskSharedTo[]", "taskStartTime", "taskEndTime", "orderBy"));
            case "POST task":
                return createTask(body, user);
            case "PATCH task":
            case "PUT task":
                return ok().put("data", merge(find(tasks, id, "Data not found"), body));
            case "GET item":
                if (id != null) return ok().put(version.equals("v1") ? "collection" : "data", find(items, id, "Data not found"));
                return new JSONObject().put("data", select(items, query, "itemBelongsTo", "active_time", "active_time", "sortBy"));
            case "POST item":
                JSONObject item = merge(body, new JSONObject().put("itemRefId", "ITEM-" + nextId++).put("itemStatus", body.optString("itemStatus", "available"))
                        .put("isDeleted", false).put("created_at", stamp()));
                items.put(item.getString("itemRefId"), item);
                return ok().put("data", item);
            case "PUT item":
                merge(find(items, body.optString("itemRefId", body.optString("itemId")), "Data not found"), body);
                return ok();
            case "PATCH item":
                merge(find(items, id, "Data not found"), body);
                return ok();
            case "DELETE item":
                return deleteFromItem(body);
            case "POST workers":
                record("location", body.put("worker", id));
                return ok();
            case "POST log":
                record("log", body.put("username", user.getString("username")));
                return ok();
            case "GET module":
                return moduleValue(path.get(path.size() - 1));
            case "POST account/mfa/setup":
                String secret = base32(UUID.randomUUID().toString().substring(0, 20).getBytes(StandardCharsets.UTF_8));
                user.put("mfa_pending_secret", secret);
                return ok().put("data", new JSONObject().put("secret", secret)
                        .put("qr_code", qrSvg("otpauth://totp/" + user.getString("user_email") + "?secret=" + secret)));
            case "POST account/mfa/enable":
                if (!body.optString("password").equals(user.getString("password"))) throw new Reply(422, "Password is wrong");
                if (!body.optString("secret").equals(user.optString("mfa_pending_secret")) || !totpMatches(body.optString("secret"), body.optString("code"))) {
                    throw new Reply(422, "Invalid verification code");
                }
                user.put("mfa_enabled", true).put("mfa_type", "authenticator").put("mfa_secret", user.remove("mfa_pending_secret")).put("mfa_enabled_at", now());
                return ok().put("message", "MFA enabled");
            case "POST account/mfa/disable":
                if (!body.optString("password").equals(user.getString("password"))) throw new Reply(422, "Password is wrong");
                user.put("mfa_enabled", false).remove("mfa_secret");
                user.remove("mfa_enabled_at");
                return ok().put("message", "MFA disabled");
            case "GET account/mfa/status":
                return ok().put("data", new JSONObject().put("mfa_enabled", user.optBoolean("mfa_enabled")).put("mfa_type", user.optString("mfa_type"))
                        .put("mfa_required", false).put("setup_completed", user.optBoolean("mfa_enabled")).put("enabled_at", user.has("mfa_enabled_at") ? user.get("mfa_enabled_at") : JSONObject.NULL));
            case "POST account/password":
                return changePassword(user, body);
            default:
                throw new Reply(404, "Data not found");
        }
    }

    private JSONObject orgLogin(JSONObject body) throws Reply, JSONException {
        for (JSONObject org : list(seed.getJSONArray("organizations"))) {
            if (org.getString("name").equalsIgnoreCase(body.optString("org_name"))) return org;
        }
        throw new Reply(404, "Organization not found");
    }

    /** Checks email or username and password; the answer is the user (without password) with a new token. */
    private JSONObject login(JSONObject body) throws Reply, JSONException {
        JSONObject given = body.optJSONObject("user");
        for (JSONObject user : list(seed.getJSONArray("users"))) {
            boolean named = given != null && (given.optString("email").equalsIgnoreCase(user.getString("user_email")) || given.optString("email").equals(user.getString("username")));
            boolean org = !body.has("org_name") || body.getString("org_name").equalsIgnoreCase(user.getString("organization_name"));
            if (named && org && given.optString("password").equals(user.getString("password"))) {
                if (user.optBoolean("mfa_enabled")) {
                    JSONObject challenge = secondFactor(user, given);
                    if (challenge != null) return challenge;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                JSONObject answer = merge(new JSONObject(), user).put("token", token).put("server_time", now()).put("last_login", now())
                        .put("password_expired", false).put("enable_mfa", false).put("roles", user.optJSONObject("permissions"));
                for (String secret : new String[] {"password", "mfa_secret", "mfa_pending_secret"}) answer.remove(secret);
                answer.put("organization_data", body.optBoolean("organization_data") ? orgData(user, null, false).getJSONObject("org_data").getJSONArray("list") : new JSONArray());
                if (body.optBoolean("task")) answer.put("task", seed.getJSONArray("app_view").getJSONObject(0).getJSONArray("template"));
                return answer;
            }
        }
        throw new Reply(401, LOGIN_FAILED);
    }

    /**
     * Null when the login's mfa_code passes; else the challenge (a new emailed code, or the
     * authenticator step with an mfa_token to send back) or a refusal of a wrong code.
     */
    private JSONObject secondFactor(JSONObject user, JSONObject given) throws Reply, JSONException {
        String email = user.getString("user_email"), code = given.optString("mfa_code");
        boolean authenticator = user.optString("mfa_type").equals("authenticator");
        if (!code.isEmpty()) {
            boolean passes = authenticator ? given.optString("mfa_token").equals(pendingMfa.get(email)) && totpMatches(user.getString("mfa_secret"), code)
                    : code.equals(pendingMfa.get(email));
            if (!passes) throw new Reply(401, "Invalid verification code");
            pendingMfa.remove(email);
            return null;
        }
        JSONObject challenge = new JSONObject().put("enable_mfa", true).put("mfa_type", user.getString("mfa_type"));
        if (authenticator) {
            pendingMfa.put(email, UUID.randomUUID().toString());
            return challenge.put("mfa_token", pendingMfa.get(email)).put("message", "Enter the 6-digit code from your authenticator app");
        }
        pendingMfa.put(email, String.format("%06d", new java.security.SecureRandom().nextInt(1000000)));
        record("mail", new JSONObject().put("to", email).put("code", pendingMfa.get(email)));
        return challenge.put("email_sent", true).put("message", "Verification code sent to " + email);
    }

    /**
     * The org-configured endpoints: pull-refresh and panic need the org's x-api-key. Each keeps
     * what it was sent, with the query for a GET.
     */
    private JSONObject orgEndpoint(String name, HttpExchange ex, JSONObject body, Map<String, String> query) throws Reply, JSONException {
        String key = seed.getJSONObject("org_api_keys").optString(name, null);
        if (key != null && !key.equals(ex.getRequestHeaders().getFirst("x-api-key"))) throw new Reply(401, "Invalid API key");
        for (Map.Entry<String, String> q : query.entrySet()) body.put(q.getKey(), q.getValue());
        if (name.equals("validate")) return validateAwb(body.optString("awb"));
        if (!Arrays.asList("pull-refresh", "panic").contains(name)) throw new Reply(404, "Data not found");
        record(name, body.put("method", ex.getRequestMethod()));
        return ok().put("message", name + " received").put("id", received.get(name).size());
    }

    /** The AWB check a page's VALIDATE_API action asks: the seed's record of that AWB in detail[], or "not found". */
    private JSONObject validateAwb(String awb) throws JSONException {
        for (JSONObject record : list(seed.getJSONArray("awbs"))) {
            if (record.getString("awb").equalsIgnoreCase(awb)) return new JSONObject().put("detail", new JSONArray().put(record));
        }
        return new JSONObject().put("detail", new JSONArray().put(new JSONObject().put("awb", awb).put("status", "not found")));
    }

    /** The More-menu value row: how many of today's tasks the user has done. */
    private JSONObject moduleValue(String username) throws JSONException {
        int done = 0, all = 0;
        for (JSONObject task : tasks.values()) {
            if (!task.optBoolean("isDeleted") && username.equals(task.optString("taskAssignedTo")) && task.optString("taskStartTime").startsWith(now().substring(0, 10))) {
                all++;
                if (task.optString("taskStatus").equals("done")) done++;
            }
        }
        return new JSONObject().put("value", done + " of " + all + " done").put("messages", "");
    }

    private void record(String name, JSONObject body) throws JSONException {
        received.computeIfAbsent(name, k -> new ArrayList<>()).add(body.put("received_at", now()));
    }

    /** RFC 6238 codes (30 s steps, 6 digits, SHA-1) of the step before, now and after. */
    private static boolean totpMatches(String secret, String code) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new javax.crypto.spec.SecretKeySpec(unbase32(secret), "HmacSHA1"));
            long step = System.currentTimeMillis() / 30000;
            for (long s = step - 1; s <= step + 1; s++) {
                byte[] hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(s).array());
                int offset = hash[hash.length - 1] & 0xf;
                int value = (java.nio.ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1000000;
                if (String.format("%06d", value).equals(code)) return true;
            }
            return false;
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private static String base32(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (int bit = 0; bit < bytes.length * 8; bit += 5) {
            int chunk = 0;
            for (int i = bit; i < bit + 5; i++) chunk = chunk << 1 | (i < bytes.length * 8 ? bytes[i / 8] >> (7 - i % 8) & 1 : 0);
            out.append(BASE32.charAt(chunk));
        }
        return out.toString();
    }

    private static byte[] unbase32(String text) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : text.replace("=", "").toUpperCase().toCharArray()) {
            buffer = buffer << 5 | BASE32.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                out.write(buffer >> (bits - 8) & 0xff);
                bits -= 8;
            }
        }
        return out.toByteArray();
    }

    /** The text as a QR code (zxing), one SVG square per dark module. */
    private static String qrSvg(String text) {
        try {
            com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 0, 0);
            StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 " + matrix.getWidth() + " " + matrix.getHeight() + "\">");
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) if (matrix.get(x, y)) svg.append("<rect x=\"").append(x).append("\" y=\"").append(y).append("\" width=\"1\" height=\"1\"/>");
            }
            return svg.append("</svg>").toString();
        } catch (com.google.zxing.WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's organization's data: the seed's entries naming that organization or none. */
    private JSONObject orgData(JSONObject user, String name, boolean publicOnly) throws Reply, JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject entry : list(seed.getJSONArray("org_data"))) {
            if (!entry.optString("organization", user.getString("organization_name")).equals(user.getString("organization_name"))) continue;
            if (name != null && entry.getString("data_name").equals(name)) {
                return new JSONObject().put("org_data", ok().put("collection", new JSONObject().put("_id", name).put("data", entry.get("data"))));
            }
            if (!publicOnly || entry.optBoolean("is_public")) list.put(new JSONObject().put("data_name", entry.getString("data_name")).put("data", entry.get("data")));
        }
        if (name != null) throw new Reply(404, "Data not found");
        return new JSONObject().put("org_data", new JSONObject().put("total_data", list.length()).put("list", list));
    }

    private JSONObject taskTypes(String id, boolean allowedOnly) throws Reply, JSONException {
        JSONArray collection = new JSONArray();
        for (JSONObject type : list(seed.getJSONArray("task_types"))) {
            if (type.getString("_id").equals(id)) return ok().put("collection", type);
            if (!allowedOnly || type.optBoolean("is_allowed_to_create")) collection.put(new JSONObject().put("_id", type.get("_id")).put("flow", type.get("flow")));
        }
        if (id != null) throw new Reply(404, "Data not found");
        return ok().put("collection", collection);
    }

    /** Form fields with dotted names become nested objects. */
    private JSONObject createTask(JSONObject body, JSONObject user) throws JSONException {
        JSONObject task = new JSONObject();
        for (String key : keys(body)) {
            String[] names = key.split("\\.");
            JSONObject target = task;
            for (int i = 0; i < names.length - 1; i++) {
                if (target.optJSONObject(names[i]) == null) target.put(names[i], new JSONObject());
                target = target.getJSONObject(names[i]);
            }
            target.put(names[names.length - 1], body.get(key));
        }
        String id = "T" + nextId++, created = stamp();
        String assignee = task.optString("taskAssignedTo", user.getString("username"));
        task.put("taskId", id).put("taskStatus", task.optString("taskStatus", "ongoing")).put("isDeleted", false)
                .put("taskAssignedTo", assignee).put("taskSharedTo", new JSONArray().put(assignee))
                .put("taskStartTime", task.optString("taskStartTime", now())).put("taskEndTime", task.optString("taskEndTime", now().substring(0, 10) + " 23:59:59"))
                .put("taskOrder", tasks.size() + 1).put("created_at", created).put("updated_at", created).put("taskCreatedTime", created);
        tasks.put(id, task);
        return ok().put("taskId", id).put("property", task);
    }

    /**
     * A field holding [{id}…] loses those ids from the stored array; a field holding "" is emptied.
     */
    private JSONObject deleteFromItem(JSONObject body) throws Reply, JSONException {
        String ref = body.optString("itemRefId", body.optString("itemId"));
        JSONObject item = items.get(ref);
        if (item == null) throw new Reply(404, "Delete data failed, data not found");
        for (String key : keys(body)) {
            Object value = body.get(key);
            JSONArray stored = item.optJSONArray(key);
            if (key.equals("itemRefId") || key.equals("itemId") || stored == null) continue;
            JSONArray kept = new JSONArray();
            if (value instanceof JSONArray) {
                List<String> gone = new ArrayList<>();
                for (JSONObject entry : list((JSONArray) value)) gone.add(entry.optString("id"));
                for (int i = 0; i < stored.length(); i++) {
                    JSONObject entry = stored.optJSONObject(i);
                    if (entry == null || !gone.contains(entry.optString("id"))) kept.put(stored.get(i));
                }
            }
            item.put(key, kept);
        }
        return ok();
    }

    private JSONObject changePassword(JSONObject user, JSONObject body) throws Reply, JSONException {
        if (!body.optString("current_password").equals(user.getString("password"))) throw new Reply(422, "Current password is wrong");
        if (body.optString("password").isEmpty() || !body.optString("password").equals(body.optString("password_confirmation"))) {
            throw new Reply(422, "Password confirmation does not match");
        }
        user.put("password", body.getString("password"));
        return ok().put("message", "Password changed");
    }

    /**
     * Records whose owner field (a value or an array) holds the query's owner, whose
     * [start, end] time overlaps the query window (a task query's bounds stand for their whole day;
     * an item query's active_time is that instant), not deleted and matching every other plain
     * query field, sorted by the query's sort field and orderType, at most "limit" of them.
     */
    private JSONArray select(Map<String, JSONObject> records, Map<String, String> query, String ownerField, String fromField, String toField, String sortField)
            throws JSONException {
        boolean isTask = ownerField.startsWith("task");
        String owner = query.get(ownerField);
        String from = query.get(fromField) == null ? null : query.get(fromField).length() == 10 || isTask && query.get(fromField).length() > 10 ? query.get(fromField).substring(0, 10) + " 00:00:00" : query.get(fromField);
        String to = query.get(toField) == null ? null : query.get(toField).length() == 10 || isTask && query.get(toField).length() > 10 ? query.get(toField).substring(0, 10) + " 23:59:59" : query.get(toField);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : records.values()) {
            String start = record.optString(isTask ? "taskStartTime" : "itemStartTime");
            String end = record.optString(isTask ? "taskEndTime" : "itemEndTime");
            boolean owned = owner == null || owner.equals(record.optString(isTask ? "taskAssignedTo" : ownerField))
                    || record.optJSONArray(ownerField.replace("[]", "")) != null && record.getJSONArray(ownerField.replace("[]", "")).toString().contains("\"" + owner + "\"");
            boolean matches = true;
            for (Map.Entry<String, String> q : query.entrySet()) {
                if (record.has(q.getKey()) && !Arrays.asList(ownerField, fromField, toField, sortField).contains(q.getKey())) {
                    matches &= String.valueOf(record.get(q.getKey())).equals(q.getValue());
                }
            }
            if (owned && matches && !record.optBoolean("isDeleted") && (to == null || start.compareTo(to) <= 0) && (from == null || end.isEmpty() || end.compareTo(from) >= 0)) {
                found.add(record);
            }
        }
        String sort = query.getOrDefault(sortField, isTask ? "taskOrder" : "itemEndTime");
        int sign = "desc".equalsIgnoreCase(query.get("orderType")) ? -1 : 1;
        found.sort((a, b) -> {
            Object x = a.opt(sort), y = b.opt(sort);
            if (x instanceof Number && y instanceof Number) return sign * Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
            return sign * String.valueOf(x).compareTo(String.valueOf(y));
        });
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(found.size())));
        return new JSONArray(found.subList(0, Math.min(limit, found.size())));
    }

    /** OSRM shape: one leg per pair of points, one straight step each, distances in metres. */
    private JSONObject osrmRoute(String coordinates) throws JSONException {
        // The path's last segment holds lng,lat pairs joined by semicolons, as in OSRM. Unlike
        // OSRM, this stub snaps no point to a road, ignores query options such as steps, always
        // returns steps and sends no waypoints array.
        String[] points = coordinates.split(";");
        JSONArray legs = new JSONArray();
        double total = 0;
        for (int i = 1; i < points.length; i++) {
            String[] a = points[i - 1].split(","), b = points[i].split(",");
            // Each leg's distance is the great-circle distance between its two points, where OSRM
            // measures along the road network. Indexes 1 and 0 turn the lng,lat input into the
            // lat, lon order that metres takes.
            double distance = metres(Double.parseDouble(a[1]), Double.parseDouble(a[0]), Double.parseDouble(b[1]), Double.parseDouble(b[0]));
            total += distance;
            // Each leg has a single step that holds only the leg's two end points as
            // intersections, so a drawn route is one straight segment per leg. OSRM's steps follow
            // the roads instead.
            JSONArray intersections = new JSONArray()
                    .put(new JSONObject().put("location", new JSONArray().put(Double.parseDouble(a[0])).put(Double.parseDouble(a[1]))))
                    .put(new JSONObject().put("location", new JSONArray().put(Double.parseDouble(b[0])).put(Double.parseDouble(b[1]))));
            // Duration assumes a steady 10 m/s, so a 1000 m leg takes 100 s, rather than the
            // travel times that OSRM's routing profile gives.
            legs.put(new JSONObject().put("distance", distance).put("duration", distance / 10)
                    .put("steps", new JSONArray().put(new JSONObject().put("distance", distance).put("intersections", intersections))));
        }
        // The code is always Ok. OSRM answers NoRoute when it cannot join the points, which this
        // stub never does.
        return new JSONObject().put("code", "Ok").put("routes", new JSONArray().put(new JSONObject().put("distance", total).put("duration", total / 10).put("legs", legs)));
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private JSONObject find(Map<String, JSONObject> records, String id, String notFound) throws Reply {
        JSONObject record = records.get(id);
        if (record == null) throw new Reply(404, notFound);
        return record;
    }

    private static JSONObject merge(JSONObject target, JSONObject changes) throws JSONException {
        for (String key : keys(changes)) target.put(key, changes.get(key));
        if (target.has("taskId") || target.has("itemRefId")) target.put("updated_at", stamp());
        return target;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", true);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** A record's created_at / updated_at: wall time at +0700, the zone the app reads them in. */
    private static String stamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT+07:00"));
        return format.format(new Date());
    }

    private static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<>();
        json.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }
}
