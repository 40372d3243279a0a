/*
 * Stand-in for the app's cloud API server (churches, visits, words, images, users, statistics). It serves every
 * route the app calls, keeps in memory what it is sent and answers from that. Tests start it in-process on a
 * free port; the app's start (AppRunner) starts it on the port of CcbAppsApi.getBaseUrl()'s default.
 */
package obtalio.github.relatorioccb.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One instance serves every path, because start() registers it on the "/" context. All state lives
 * in the maps and lists below and changes only inside route(), which runs under this object's
 * lock. Ids come from the next* counters, and those counters are raised past any id a request
 * brings, so a later record never reuses one.
 */
public class ApiServer implements HttpHandler {

    /**
     * validation() copies these keys onto the church as strings, but only when the request has
     * them. Keys that are absent keep their old values.
     */
    private static final List<String> CHURCH_TEXT = Arrays.asList("neighbor", "address", "number", "complement",
            "phone", "zip_code", "zip_code_box", "musical_essay", "cults", "rjm", "elder", "deacon", "cooperator",
            "cooperator_rjm", "regional_music_manager", "local_music_manager", "country", "state", "city",
            "ondecongregar_id");
    /**
     * num() parses these, so a value that does not parse is stored as 0.
     */
    private static final List<String> CHURCH_INT = Arrays.asList("property", "locality", "situation", "city_id",
            "canticos_id", "ccbhinos_id");
    /**
     * Boolean.parseBoolean is used, so any value other than "true" (in any case) is stored as
     * false.
     */
    private static final List<String> CHURCH_BOOL = Arrays.asList("tsda", "central", "parking");
    private static final List<String> WORD_INT = Arrays.asList("church_id", "book_ordination", "chapter",
            "versicle_from", "versicle_to", "public_type");
    private static final List<String> WORD_TEXT = Arrays.asList("message", "preacher", "sent_date");
    /**
     * The name is "<image id>_<church id>" with an optional ".jpg". For example, "7_3.jpg" is
     * image 7, and it is found only if image 7 belongs to church 3.
     */
    private static final Pattern IMAGE_NAME = Pattern.compile("(\\d+)_(\\d+)(\\.jpg)?");
    /**
     * This is matched only by the default branch of route(), and only for DELETE.
     */
    private static final Pattern WORD_PATH = Pattern.compile("words/(\\d+)\\.json");
    /**
     * This is 2,592,000,000 ms. The 30L makes the product a long; in int arithmetic it would pass
     * Integer.MAX_VALUE and overflow.
     */
    private static final long DAYS_30 = 30L * 24 * 60 * 60 * 1000;

    private final HttpServer server;
    /**
     * Insertion order matters here. validation() re-inserts a church to move it to the end, and
     * newestFirst() depends on that order to break ties.
     */
    private final Map<Integer, JSONObject> churches = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> words = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> images = new LinkedHashMap<>();
    /**
     * The keys are the same image ids as in images, and createImage() fills both maps together.
     */
    private final Map<Integer, byte[]> imageBytes = new HashMap<>();
    private final List<JSONObject> visits = new ArrayList<>();
    private final List<JSONObject> validations = new ArrayList<>();
    private final List<JSONObject> errors = new ArrayList<>();
    private final List<JSONObject> subscriptions = new ArrayList<>();
    /**
     * Each counter is the next id to hand out. user() and church() raise it to one past any larger
     * id they record.
     */
    private int nextChurch = 1, nextUser = 1, nextWord = 1, nextImage = 1;

    private ApiServer(HttpServer server) {
        this.server = server;
    }

    /**
     * The server binds to loopback only. Port 0 gets a free port from the system, and getUrl()
     * reports the port that was actually bound. A backlog of 0 means the system default.
     */
    public static ApiServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ApiServer api = new ApiServer(http);
            http.createContext("/", api);
            http.start();
            return api;
        } catch (IOException e) {
            // A failure to bind, such as a port already in use, is rethrown unchecked, so callers
            // need no try block.
            throw new UncheckedIOException(e);
        }
    }

    public String getUrl() {
        // The port is read from the bound address rather than from the start() argument, so this
        // also works after start(0).
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            Map<String, String> p = new HashMap<>();
            // Query pairs go in first. Body values read below use the same keys and overwrite
            // them.
            pairs(ex.getRequestURI().getRawQuery(), p);
            // Leading slashes are stripped so that "/users/login.json" matches the
            // "users/login.json" case in route().
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            // A missing header becomes the string "null". That fails both the multipart and the
            // JSON tests, so the body is parsed as form pairs.
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = readAll(ex.getRequestBody());
            Object json = null;
            byte[] file = null;
            if (contentType.startsWith("multipart/")) {
                // For a multipart body only the image_data part is kept. Its other fields do not
                // reach p.
                file = filePart(body, contentType, "image_data");
            } else if (contentType.contains("json") && body.length > 0) {
                // A JSON array is passed on only as json, for words/sync. Only a JSON object has
                // its keys copied into p.
                json = new JSONTokener(new String(body, StandardCharsets.UTF_8)).nextValue();
                if (json instanceof JSONObject) {
                    for (Iterator<String> it = ((JSONObject) json).keys(); it.hasNext(); ) {
                        String k = it.next();
                        p.put(k, ((JSONObject) json).getString(k));
                    }
                }
            } else {
                pairs(new String(body, StandardCharsets.UTF_8), p);
            }
            Object answer;
            // route() reads and writes the shared maps and lists, so at most one request at a time
            // runs it.
            synchronized (this) {
                answer = route(ex.getRequestMethod(), path, p, json, file);
            }
            // route() returns null for an unknown path or an unknown id, and that becomes a 404
            // with a JSON body.
            if (answer == null) {
                status = 404;
                answer = new JSONObject().put("error", "not found");
            }
            // A byte[] answer holds stored image bytes. A String answer comes from createImage
            // ("success" or "fail") and is sent as text/plain. JSON objects and arrays are sent as
            // their text.
            if (answer instanceof byte[]) {
                type = "image/jpeg";
                out = (byte[]) answer;
            } else {
                if (answer instanceof String) type = "text/plain";
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any failure gives a 500 whose body names the exception. Examples are unreadable
            // JSON, or getInt on a key a row lacks.
            status = 500;
            out = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        // A length of 0 would make HttpServer use chunked encoding. No answer here is empty,
        // because createImage refuses empty uploads.
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Object route(String method, String path, Map<String, String> p, Object json, byte[] file) throws JSONException {
        // If user_id is missing or does not parse, it is 0. The statistics in counts() then treat
        // 0 as "every user".
        int userId = num(p, "user_id");
        switch (path) {
            case "ghost_errors.json":
                // Every request parameter is stored as-is, with a created stamp.
                errors.add(stamp(new JSONObject(p)));
                return new JSONObject().put("result", "created");
            case "users/login.json":
                return login(p.get("name"), p.get("email"));
            case "users/update_column.json":
                // Any column name is accepted. The literal value "null" is stored as JSON null,
                // and an unknown user_id first creates that user.
                return new JSONObject().put("user", user(userId).put(p.get("column"),
                        "null".equals(p.get("value")) ? JSONObject.NULL : p.get("value")));
            case "statistics.json":
                // This covers all users, for the last 30 days only.
                return counts(0, System.currentTimeMillis() - DAYS_30);
            case "audits/qty.json":
                // This covers one user over all time. With no user_id it covers everyone.
                return counts(userId, 0);
            case "subscriptions.json":
                subscriptions.add(stamp(new JSONObject(p)));
                return new JSONObject().put("result", "created");
            case "churches/validation.json":
                return validation(p, userId);
            case "churches/show_details.json":
                return showDetails(churches.get(num(p, "church_id")), p.get("updated_at"));
            case "churches/last_updates.json":
                List<JSONObject> updated = new ArrayList<>();
                // Only churches that validation() stamped (request types 1 and 2) have updated_at.
                // The "yyyy-MM-dd HH:mm:ss" format sorts correctly as text.
                for (JSONObject c : newestFirst(churches.values(), "updated_at")) {
                    if (c.has("updated_at")) updated.add(summary(c).put("updated_at", c.getString("updated_at")));
                }
                return page(updated, p);
            case "church_images/create_aws.json":
                return createImage(file, userId, num(p, "church_id"), p.get("image_name"));
            case "church_images/update_situation.json":
                // The new situation is applied to every image of the church, not to a single
                // image.
                for (JSONObject image : images.values()) {
                    if (image.getInt("church_id") == num(p, "church_id")) {
                        image.put("situation", num(p, "situation")).put("reason_situation", p.get("reason_situation"));
                    }
                }
                return new JSONObject().put("result", "updated");
            case "church_images/with_apps.json":
                return withApps(p);
            case "church_images/last_updates.json":
                List<JSONObject> lastImages = new ArrayList<>();
                for (JSONObject image : newestFirst(images.values(), "created")) {
                    // church() here may record a church the server has not seen, using the fields
                    // in this request.
                    lastImages.add(copy(image).put("church", summary(church(image.getInt("church_id"), p)))
                            .put("user", new JSONObject().put("name", user(image.getInt("user_id")).getString("name"))));
                }
                return page(lastImages, p);
            case "church_images/load":
                // The image name is a request parameter here. The images/ paths in the default
                // branch take it from the path instead.
                return image(p.get("name"));
            case "visited_churches/sync_church.json":
                return syncChurch(p, userId);
            case "visited_churches/destroy_all.json":
                // Only this user's visits are removed.
                visits.removeIf(visit -> visit.optInt("user_id") == userId);
                return new JSONObject().put("result", "removed");
            case "visited_churches.json":
                JSONArray visited = new JSONArray();
                for (JSONObject visit : visits) {
                    if (visit.getInt("user_id") == userId) visited.put(copy(visit));
                }
                return visited;
            case "visited_churches/visited_more.json":
                return page(visitedMore(p), p);
            case "words/create_update.json":
                return saveWord(new JSONObject(p), userId);
            case "words/sync.json":
                // If the body is not a JSON array, nothing is saved. The answer is then just this
                // user's stored words.
                JSONArray sent = json instanceof JSONArray ? (JSONArray) json : new JSONArray();
                for (int i = 0; i < sent.length(); i++) saveWord(sent.getJSONObject(i), userId);
                JSONArray list = new JSONArray();
                for (JSONObject word : words.values()) {
                    if (word.getInt("user_id") == userId) list.put(copy(word));
                }
                return list;
            case "words/destroy_all.json":
                words.values().removeIf(word -> word.optInt("user_id") == userId);
                return new JSONObject().put("result", "removed");
            case "words.json":
                return page(publicWords(p), p);
            default:
                Matcher word = WORD_PATH.matcher(path);
                if (word.matches() && "DELETE".equals(method)) {
                    // An unknown word id gives null, so the answer is a 404.
                    return words.remove(Integer.parseInt(word.group(1))) == null ? null : new JSONObject().put("result", "removed");
                }
                if (path.startsWith("images/") || path.startsWith("relatorioccb/")) {
                    // The last path segment is the image name. For example,
                    // "relatorioccb/a/7_3.jpg" looks up "7_3.jpg".
                    return image(path.substring(path.lastIndexOf('/') + 1));
                }
                return null;
        }
    }

    // --- users

    private JSONObject login(String name, String email) throws JSONException {
        // The email match ignores case. A null email never matches, so it always makes a new user.
        for (JSONObject user : users.values()) {
            if (user.getString("email").equalsIgnoreCase(email)) return user;
        }
        // user() creates the record and moves nextUser past this id, so the next login gets a new
        // id.
        JSONObject user = user(nextUser);
        return user.put("name", name == null ? "" : name).put("email", email == null ? "" : email);
    }

    // A user the server has not seen (an id kept by the app from an earlier run) is recorded on first use
    private JSONObject user(int id) throws JSONException {
        JSONObject user = users.get(id);
        if (user == null) {
            user = new JSONObject().put("id", id).put("situation", 1).put("name", "").put("email", "").put("image", "");
            users.put(id, user);
            // This keeps ids that the app brings from being handed out again to new logins.
            nextUser = Math.max(nextUser, id + 1);
        }
        return user;
    }

    // --- churches

    private JSONObject validation(Map<String, String> p, int userId) throws JSONException {
        // Request types are handled as follows. Types 1 and 2 stamp updated_at. Type 3 changes no
        // fields and counts as a removal in counts(). Type 4 may find an existing church by its
        // identifiers and is not logged.
        int type = num(p, "request_type");
        JSONObject church = churches.get(num(p, "church_id"));
        // Example: type 4 with no known church_id but with canticos_id 12 finds the church holding
        // canticos_id 12. It updates that church and returns its id.
        if (church == null && type == 4) church = find(p);
        // If there is no usable church_id, the church gets the next free id.
        if (church == null) church = church(num(p, "church_id") > 0 ? num(p, "church_id") : nextChurch, p);
        if (type != 3) {
            for (String k : CHURCH_TEXT) if (p.containsKey(k)) church.put(k, p.get(k));
            for (String k : CHURCH_INT) if (p.containsKey(k)) church.put(k, num(p, k));
            for (String k : CHURCH_BOOL) if (p.containsKey(k)) church.put(k, Boolean.parseBoolean(p.get(k)));
        }
        if (type == 1 || type == 2) {
            church.put("updated_at", date("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
            // Calling put on an existing key keeps its place in a LinkedHashMap. The church is
            // removed first so that put moves it to the end.
            churches.remove(church.getInt("id"));
            churches.put(church.getInt("id"), church); // the last updated comes last
        }
        if (type != 4) {
            validations.add(stamp(new JSONObject().put("church_id", church.getInt("id")).put("user_id", userId)
                    .put("request_type", type)));
        }
        return new JSONObject().put("id", church.getInt("id"));
    }

    private JSONObject showDetails(JSONObject church, String appDate) throws JSONException {
        if (church == null) return new JSONObject().put("message", "not_found");
        String appDay = day(appDate);
        // The app's day is compared with the yyyy-MM-dd prefix of updated_at as text. A church
        // never updated is always current. If the app sends no date, it gets "update" unless the
        // church was never updated.
        boolean current = !church.has("updated_at") || (appDay != null && appDay.compareTo(church.getString("updated_at").substring(0, 10)) >= 0);
        return copy(church).put("message", current ? "already_updated" : "update");
    }

    // The church with this cloud id; one the server has not seen yet is recorded from what the request tells of it
    private JSONObject church(int id, Map<String, String> p) throws JSONException {
        JSONObject church = churches.get(id);
        if (church == null) {
            church = new JSONObject().put("id", id);
            // These are the fields that find() matches on, so a church created here can be found
            // later by them.
            for (String k : Arrays.asList("neighbor", "number", "zip_code", "ondecongregar_id")) church.put(k, p.containsKey(k) ? p.get(k) : "");
            for (String k : Arrays.asList("canticos_id", "ccbhinos_id")) church.put(k, num(p, k));
            churches.put(id, church);
            nextChurch = Math.max(nextChurch, id + 1);
        }
        return church;
    }

    private JSONObject find(Map<String, String> p) throws JSONException {
        for (JSONObject c : churches.values()) {
            // The first church in map order wins. A match is any one of the following: the same
            // nonzero canticos_id; the same nonzero ccbhinos_id; the same non-empty
            // ondecongregar_id; or the same non-empty neighbor together with the same number and
            // zip_code. Zero and empty values are skipped, so blank churches do not all match each
            // other.
            if ((num(p, "canticos_id") != 0 && num(p, "canticos_id") == c.optInt("canticos_id"))
                    || (num(p, "ccbhinos_id") != 0 && num(p, "ccbhinos_id") == c.optInt("ccbhinos_id"))
                    || (!text(p, "ondecongregar_id").isEmpty() && text(p, "ondecongregar_id").equals(c.optString("ondecongregar_id")))
                    || (!text(p, "neighbor").isEmpty() && text(p, "neighbor").equals(c.optString("neighbor"))
                        && text(p, "number").equals(c.optString("number")) && text(p, "zip_code").equals(c.optString("zip_code")))) {
                return c;
            }
        }
        return null;
    }

    private JSONObject summary(JSONObject church) throws JSONException {
        JSONArray churchImages = new JSONArray();
        for (JSONObject image : images.values()) {
            if (image.getInt("church_id") == church.getInt("id")) {
                // Each of the church's images is listed in images order.
                churchImages.put(new JSONObject().put("sequence_id", image.getInt("sequence_id"))
                        .put("has_local_image", image.getBoolean("has_local_image")));
            }
        }
        return new JSONObject().put("id", church.getInt("id")).put("neighbor", church.optString("neighbor"))
                .put("address", church.optString("address")).put("number", church.optString("number"))
                .put("city", new JSONObject().put("name", church.optString("city"))
                        .put("state", new JSONObject().put("name", church.optString("state"))))
                .put("church_images", churchImages);
    }

    // --- images

    private Object createImage(byte[] file, int userId, int churchId, String name) throws JSONException {
        // A missing or empty image_data part is refused before anything is stored.
        if (file == null || file.length == 0) return "fail";
        // An unknown church is recorded with blank fields, because no request fields are passed
        // in.
        church(churchId, new HashMap<String, String>());
        // A single counter gives both id and sequence_id, and IMAGE_NAME looks images up by it.
        int seq = nextImage++;
        images.put(seq, stamp(new JSONObject().put("id", seq).put("sequence_id", seq).put("church_id", churchId)
                .put("user_id", userId).put("image_name", name).put("situation", 1).put("has_local_image", false)));
        // updated_at is the created stamp in text form.
        images.get(seq).put("updated_at", date("yyyy-MM-dd HH:mm:ss", images.get(seq).getLong("created")));
        imageBytes.put(seq, file);
        return "success";
    }

    private byte[] image(String name) throws JSONException {
        // String.valueOf turns a missing name into "null", which does not match the pattern, so
        // the answer is a 404.
        Matcher m = IMAGE_NAME.matcher(String.valueOf(name));
        if (!m.matches()) return null;
        JSONObject image = images.get(Integer.parseInt(m.group(1)));
        return image == null || image.getInt("church_id") != Integer.parseInt(m.group(2)) ? null : imageBytes.get(image.getInt("id"));
    }

    private JSONObject withApps(Map<String, String> p) throws JSONException {
        int churchId = num(p, "church_id");
        JSONArray list = new JSONArray();
        for (JSONObject image : images.values()) {
            // When situation is given, only images with that exact situation are listed. Without
            // it, all of the church's images are listed.
            if (image.getInt("church_id") == churchId && (!p.containsKey("situation") || image.getInt("situation") == num(p, "situation"))) {
                list.put(new JSONObject().put("sequence_id", image.getInt("sequence_id")));
            }
        }
        // qty counts distinct users who visited the church, not visits.
        Set<Integer> visitors = new HashSet<>();
        for (JSONObject visit : visits) {
            if (visit.getInt("church_id") == churchId) visitors.add(visit.getInt("user_id"));
        }
        JSONArray apps = new JSONArray();
        if (p.containsKey("app_id")) {
            // The app_id is echoed back with empty messages and no version. With no app_id, the
            // list is empty.
            apps.put(new JSONObject().put("id", num(p, "app_id")).put("central_messages", new JSONArray())
                    .put("version_code", JSONObject.NULL).put("version_name", JSONObject.NULL));
        }
        return new JSONObject().put("list", list).put("qty", visitors.size()).put("random", 0).put("apps", apps);
    }

    // --- visits

    private JSONObject syncChurch(Map<String, String> p, int userId) throws JSONException {
        // With a church_id, an unknown church is created from the request. Without one, the church
        // must be found by its identifiers, and if none matches the answer is not_found.
        JSONObject church = num(p, "church_id") != 0 ? church(num(p, "church_id"), p) : find(p);
        if (church == null) return new JSONObject().put("result", "not_found");
        int churchId = church.getInt("id");
        // Any earlier visit by this user to this church is dropped first, so each pair has at most
        // one visit.
        visits.removeIf(visit -> visit.optInt("user_id") == userId && visit.optInt("church_id") == churchId);
        // A request without a "save" parameter only removes the visit.
        if (!p.containsKey("save")) return new JSONObject().put("result", "removed");
        JSONObject visit = stamp(new JSONObject().put("user_id", userId).put("church_id", churchId)
                .put("canticos_id", church.optInt("canticos_id")).put("ccbhinos_id", church.optInt("ccbhinos_id"))
                .put("ondecongregar_id", church.optString("ondecongregar_id")).put("neighbor", church.optString("neighbor"))
                .put("number", church.optString("number")).put("zip_code", church.optString("zip_code")));
        // visit_date is the created stamp formatted as dd/MM/yyyy.
        visits.add(visit.put("visit_date", date("dd/MM/yyyy", visit.getLong("created"))));
        return new JSONObject().put("result", "created");
    }

    private List<JSONObject> visitedMore(Map<String, String> p) throws JSONException {
        final Map<Integer, Integer> count = new LinkedHashMap<>();
        for (JSONObject visit : visits) {
            // The count includes visits by every user.
            Integer n = count.get(visit.getInt("church_id"));
            count.put(visit.getInt("church_id"), n == null ? 1 : n + 1);
        }
        List<Integer> ids = new ArrayList<>(count.keySet());
        // Churches are sorted by visit count, highest first. List.sort is stable, so churches with
        // equal counts keep the order of their first visit.
        ids.sort((a, b) -> count.get(b) - count.get(a));
        List<JSONObject> list = new ArrayList<>();
        for (Integer id : ids) list.add(summary(church(id, p)).put("count", count.get(id)));
        return list;
    }

    // --- words

    private JSONObject saveWord(JSONObject sent, int userId) throws JSONException {
        // An id that is missing, or that no stored word has, creates a new word. A known id
        // overwrites that word and sets user_id to the caller.
        JSONObject word = words.get(sent.optInt("id"));
        if (word == null) {
            word = stamp(new JSONObject().put("id", nextWord++));
            words.put(word.getInt("id"), word);
        }
        word.put("user_id", userId);
        // Keys that are missing become 0 or "". For form requests, sent holds strings, and optInt
        // parses the numeric ones.
        for (String k : WORD_INT) word.put(k, sent.optInt(k));
        for (String k : WORD_TEXT) word.put(k, sent.optString(k));
        // A copy is returned, so changes to the answer do not touch the stored word.
        return copy(word);
    }

    private List<JSONObject> publicWords(Map<String, String> p) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject word : newestFirst(words.values(), "created")) {
            // Only words with public_type 1 are listed. When church_id is given, they are limited
            // to that church.
            if (word.getInt("public_type") == 1 && (!p.containsKey("church_id") || word.getInt("church_id") == num(p, "church_id"))) {
                list.add(copy(word).put("church", summary(church(word.getInt("church_id"), new HashMap<String, String>())))
                        .put("user", new JSONObject().put("name", user(word.getInt("user_id")).getString("name"))));
            }
        }
        return list;
    }

    // --- statistics: what was stored since a moment, by everyone (userId 0) or by one user

    private JSONObject counts(int userId, long since) throws JSONException {
        int updatedCreated = 0, removed = 0;
        for (JSONObject v : validations) {
            if (counts(v, userId, since)) {
                // Request type 3 counts as removed. Every other logged validation counts as
                // updated_created.
                if (v.getInt("request_type") == 3) removed++;
                else updatedCreated++;
            }
        }
        int qtyImages = count(images.values(), userId, since), qtyVisited = count(visits, userId, since),
                qtyWords = count(words.values(), userId, since);
        // Example: 2 updates, 1 removal, 3 images, 0 visits and 0 words give a total of 6.
        return new JSONObject().put("updated_created", updatedCreated).put("removed", removed)
                .put("qty_images", qtyImages).put("qty_visited", qtyVisited).put("qty_words", qtyWords)
                .put("total", updatedCreated + removed + qtyImages + qtyVisited + qtyWords);
    }

    private static int count(Collection<JSONObject> rows, int userId, long since) throws JSONException {
        int n = 0;
        for (JSONObject row : rows) if (counts(row, userId, since)) n++;
        return n;
    }

    private static boolean counts(JSONObject row, int userId, long since) throws JSONException {
        // With since 0 and userId 0, every row counts. Each row passed in must have created and
        // user_id, or getLong or getInt throws.
        return row.getLong("created") >= since && (userId == 0 || row.getInt("user_id") == userId);
    }

    // --- helpers

    private static JSONObject stamp(JSONObject row) throws JSONException {
        // counts(), newestFirst() and the date fields read this millisecond stamp.
        return row.put("created", System.currentTimeMillis());
    }

    private static JSONObject copy(JSONObject row) throws JSONException {
        // The text round trip gives a deep copy, so fields that route() adds, such as church or
        // user, never reach the stored row.
        return new JSONObject(row.toString());
    }

    private static List<JSONObject> newestFirst(Collection<JSONObject> rows, String key) {
        List<JSONObject> list = new ArrayList<>(rows);
        // The list is reversed before a stable sort. Among rows with equal keys, the one inserted
        // later then comes first. Rows without the key compare as "" and go last.
        Collections.reverse(list);
        list.sort((a, b) -> b.optString(key).compareTo(a.optString(key)));
        return list;
    }

    private static JSONArray page(List<JSONObject> rows, Map<String, String> p) {
        // per defaults to 10 and page defaults to 1. For example, page 3 with per 10 gives rows 20
        // to 29. A page past the end is an empty array, because both bounds are capped at the list
        // size.
        int per = num(p, "per") > 0 ? num(p, "per") : 10, from = (Math.max(1, num(p, "page")) - 1) * per;
        return new JSONArray(rows.subList(Math.min(from, rows.size()), Math.min(from + per, rows.size())));
    }

    private static int num(Map<String, String> p, String key) {
        try {
            // A missing key throws NullPointerException and text that does not parse throws
            // NumberFormatException. Both are caught and give 0. Surrounding spaces are trimmed
            // first.
            return Integer.parseInt(p.get(key).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String text(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    private static String date(String pattern, long millis) {
        // A new formatter is made on each call and uses the default time zone and locale.
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    // The app's date of a church as yyyy-MM-dd (it keeps yyyy-MM-dd; dd/MM/yyyy is read too)
    private static String day(String appDate) {
        if (appDate == null || appDate.isEmpty()) return null;
        // dd/MM/yyyy is reordered into yyyy-MM-dd. Any other text is cut to its first 10
        // characters.
        Matcher m = Pattern.compile("(\\d{2})/(\\d{2})/(\\d{4}).*").matcher(appDate);
        return m.matches() ? m.group(3) + "-" + m.group(2) + "-" + m.group(1) : appDate.substring(0, Math.min(10, appDate.length()));
    }

    private static void pairs(String s, Map<String, String> p) throws IOException {
        if (s == null) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            // Pieces with no '=' or with an empty key are skipped. A repeated key keeps its last
            // value, and URLDecoder turns '+' into a space.
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at the end of the stream, which stops the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // The bytes of one part of a multipart/form-data body
    private static byte[] filePart(byte[] body, String contentType, String name) {
        // The boundary is taken from the Content-Type, with or without quotes. Inside the body,
        // each delimiter is that boundary preceded by "--".
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets, and
        // copyOfRange on body cuts the same range.
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int at = s.indexOf("name=\"" + name + "\"");
        if (at < 0) return null;
        // The data starts after the blank line that follows the part's header and ends before the
        // CRLF of the next boundary. If there is no blank line, from is -1 + 4 = 3, and the check
        // below gives null.
        int from = s.indexOf("\r\n\r\n", at) + 4, to = s.indexOf("\r\n" + boundary, from);
        return from < 4 || to < 0 ? null : Arrays.copyOfRange(body, from, to);
    }
}
