// Stand-in for the cloud REST API the app talks to (the real one can't be had here). It serves, on
// loopback, every endpoint APIRequests calls under .../api/1.0/, keeps its state in memory, seeded
// from stubs/cloud-seed.json, and answers as APIHelper reads it: 200 with JSON named as the entity
// fields, 400 for a missing or refused field, 401 for an unknown token, 204 for no data, 503 when a
// record can't be inserted. It also answers GET / (the app's internet check), /terms.html and the
// e-mail check (/emails.json), whose answer follows the address's form.
// Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.CloudApi [-Dport=8080]
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudApi {

    public static final String SEED = "stubs/cloud-seed.json";
    private static final String API = "/api/1.0/";

    private final HttpServer server;
    private final JsonObject seed;
    public final List<JsonObject> users = new ArrayList<>();
    public final List<JsonObject> devices = new ArrayList<>();
    public final List<JsonObject> sessions = new ArrayList<>();
    public final List<JsonObject> notes = new ArrayList<>();
    public final List<JsonObject> rawEEG = new ArrayList<>();
    public final List<JsonObject> supportRequests = new ArrayList<>();
    public final List<JsonObject> platformLogs = new ArrayList<>();
    public final Map<String, Integer> tokens = new HashMap<>();
    private int nextId = 100;

    /** A reply: the status code and the JSON body (none for 204). */
    private static class Reply {
        final int code;
        final String body;

        Reply(int code, Object body) {
            this.code = code;
            this.body = body == null ? null : body.toString();
        }
    }

    public CloudApi(int port) throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement user : seed.getAsJsonArray("users")) {
            users.add(user.getAsJsonObject().deepCopy());
        }
        for (JsonElement device : seed.getAsJsonArray("devices")) {
            devices.add(device.getAsJsonObject().deepCopy());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String apiUrl() {
        return baseUrl() + API.substring(1);
    }

    public String emailCheckUrl() {
        return baseUrl() + "emails.json?";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CloudApi api = new CloudApi(Integer.getInteger("port", 8080));
        System.out.println("Cloud API stand-in at " + api.apiUrl() + " (internet check " + api.baseUrl()
                + ", e-mail check " + api.emailCheckUrl() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JsonObject in = body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
                }
            }
            if (query.containsKey("Token")) {
                in.addProperty("Token", query.get("Token"));
            }
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), query, in);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(400, error("Bad Request - " + e.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.code, -1);
        } else {
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply.code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private synchronized Reply route(String method, String path, Map<String, String> query, JsonObject in) {
        if (path.equals("/")) {
            return new Reply(200, "\"Cloud API stand-in\"");
        }
        if (path.equals("/terms.html")) {
            return new Reply(200, "\"Terms and conditions of the stand-in\"");
        }
        if (path.equals("/emails.json")) {
            boolean valid = query.getOrDefault("address", "").matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
            return new Reply(200, object("status", valid ? "valid" : "invalid"));
        }
        if (!path.startsWith(API)) {
            return new Reply(404, error("Not found"));
        }
        String route = method + " " + URLDecoder.decode(path.substring(API.length()), StandardCharsets.UTF_8);
        Matcher m;

        if (route.equals("POST authorise")) {
            require(in, "Username", "Password");
            for (JsonObject user : users) {
                if (text(user, "Username").equals(text(in, "Username")) && text(user, "Password").equals(text(in, "Password"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, user.get("ID").getAsInt());
                    JsonObject out = object("Token", token);
                    out.addProperty("UserID", user.get("ID").getAsInt());
                    return new Reply(200, out);
                }
            }
            return unauthorised();
        }
        if (route.equals("POST users")) {
            require(in, "Username", "Password", "Email");
            for (JsonObject user : users) {
                if (text(user, "Username").equalsIgnoreCase(text(in, "Username"))) {
                    return new Reply(503, error("Service Unavailable - The username is taken."));
                }
            }
            JsonObject user = in.deepCopy();
            user.remove("Token");
            user.addProperty("ID", nextId++);
            user.addProperty("IsTCUpdated", false);
            users.add(user);
            return new Reply(200, withoutPassword(user));
        }
        if (route.equals("GET forgot-password")) {
            for (JsonObject user : users) {
                if (text(user, "Username").equals(query.get("Username")) && text(user, "Email").equalsIgnoreCase(query.get("Email"))) {
                    JsonObject out = object("Message", "A password reset e-mail has been sent to " + text(user, "Email") + ".");
                    out.addProperty("Result", 1);
                    return new Reply(200, out);
                }
            }
            return new Reply(400, error("Bad Request - No user with that username and e-mail."));
        }
        if (route.equals("GET terms&conditions")) {
            String url = text(seed.getAsJsonObject("termsAndConditions"), "URL");
            return new Reply(200, object("URL", url.startsWith("/") ? baseUrl() + url.substring(1) : url));
        }
        if (route.equals("GET countries")) {
            return new Reply(200, seed.getAsJsonArray("countries"));
        }
        if ((m = match("GET countries/(\\d+)/regions", route)) != null) {
            JsonArray regions = seed.getAsJsonObject("regions").getAsJsonArray(m.group(1));
            return regions == null ? noContent() : new Reply(200, regions);
        }
        if (route.equals("PUT invalidate")) {
            if (tokens.remove(text(in, "Token")) == null) {
                return new Reply(400, error("Bad Request - Unknown token."));
            }
            return new Reply(200, object("InvalidateToken", true));
        }

        // Everything below needs a valid token.
        Integer userId = tokens.get(text(in, "Token"));
        if (userId == null) {
            return unauthorised();
        }
        JsonObject user = findUser(userId);

        if (route.equals("POST tokens/platforms")) {
            JsonObject log = in.deepCopy();
            log.addProperty("PlatformLoggingID", nextId++);
            platformLogs.add(log);
            return new Reply(200, log);
        }
        if (route.equals("GET sftpcredentials")) {
            JsonObject credentials = seed.getAsJsonObject("sftp").deepCopy();
            // The address is always loopback, whatever the seed holds, so the app's SFTP client
            // connects to a server on this machine rather than to the service's own host.
            credentials.addProperty("IPAddress", "127.0.0.1");
            return new Reply(200, credentials);
        }
        if ((m = match("(GET|PUT) users/(\\d+)", route)) != null) {
            if (Integer.parseInt(m.group(2)) != userId) {
                return unauthorised();
            }
            if (m.group(1).equals("PUT")) {
                require(in, "Username", "Email");
                copyFields(in, user, "ID", "Password", "Token");
            }
            return new Reply(200, withoutPassword(user));
        }
        if ((m = match("PUT users/(\\d+)/password", route)) != null) {
            require(in, "OldPassword", "NewPassword");
            if (Integer.parseInt(m.group(1)) != userId || !text(user, "Password").equals(text(in, "OldPassword"))) {
                return new Reply(400, error("Bad Request - The old password is wrong."));
            }
            user.addProperty("Password", text(in, "NewPassword"));
            JsonObject out = withoutPassword(user);
            out.addProperty("Result", 1);
            out.addProperty("Message", "Password changed.");
            return new Reply(200, out);
        }
        if ((m = match("PUT users/(\\d+)/terms&conditions", route)) != null) {
            user.addProperty("IsTCUpdated", true);
            return new Reply(200, object("Updated", true));
        }
        if ((m = match("GET users/(\\d+)/devices", route)) != null) {
            return listOfUser(devices, Integer.parseInt(m.group(1)));
        }
        if ((m = match("GET products/(\\d+)/settings", route)) != null) {
            JsonArray settings = seed.getAsJsonObject("productSettings").getAsJsonArray(m.group(1));
            return settings == null ? noContent() : new Reply(200, settings);
        }
        if ((m = match("POST devices/(\\d+)/technicalsupport", route)) != null) {
            require(in, "ProblemDescription");
            JsonObject request = in.deepCopy();
            request.remove("Token");
            request.addProperty("DeviceID", Integer.parseInt(m.group(1)));
            request.addProperty("TechnicalSupportID", nextId++);
            supportRequests.add(request);
            return new Reply(200, request);
        }
        if ((m = match("POST users/(\\d+)/sessions(-updated)?", route)) != null) {
            require(in, "DateCreated", "DeviceID");
            boolean ownDevice = false;
            for (JsonObject device : devices) {
                ownDevice |= device.get("UserID").getAsInt() == userId && device.get("DeviceID").equals(in.get("DeviceID"));
            }
            if (!ownDevice) {
                return new Reply(400, error("Bad Request - The device is not the user's."));
            }
            for (JsonObject session : sessions) {
                if (session.get("DeviceID").equals(in.get("DeviceID")) && session.get("DateCreated").equals(in.get("DateCreated"))) {
                    return new Reply(503, error("Service Unavailable - The session is already stored."));
                }
            }
            JsonObject session = in.deepCopy();
            session.remove("Token");
            session.addProperty("SessionID", nextId++);
            session.addProperty("UserID", userId);
            sessions.add(session);
            return new Reply(200, object("SessionID", session.get("SessionID").getAsInt()));
        }
        if ((m = match("GET users/(\\d+)/sessions", route)) != null) {
            return listOfUser(sessions, Integer.parseInt(m.group(1)));
        }
        if ((m = match("(PUT|POST) sessions/(\\d+)(/notes|/raweeg)?", route)) != null) {
            JsonObject session = null;
            for (JsonObject candidate : sessions) {
                if (candidate.get("SessionID").getAsInt() == Integer.parseInt(m.group(2)) && candidate.get("UserID").getAsInt() == userId) {
                    session = candidate;
                }
            }
            if (session == null) {
                return new Reply(400, error("Bad Request - Unknown session."));
            }
            String what = m.group(1) + (m.group(3) == null ? "" : m.group(3));
            if (what.equals("PUT")) {
                copyFields(in, session, "SessionID", "Token", "UserID");
                return new Reply(200, object("Updated", true));
            }
            if (what.equals("POST/notes")) {
                require(in, "Description");
                JsonObject note = in.deepCopy();
                note.remove("Token");
                note.addProperty("SessionID", session.get("SessionID").getAsInt());
                note.addProperty("SessionNoteID", nextId++);
                notes.add(note);
                return new Reply(200, object("SessionNoteID", note.get("SessionNoteID").getAsInt()));
            }
            if (what.equals("POST/raweeg")) {
                require(in, "FilePath");
                JsonObject record = object("FilePath", text(in, "FilePath"));
                record.addProperty("SessionID", session.get("SessionID").getAsInt());
                record.addProperty("RawEEGID", nextId++);
                rawEEG.add(record);
                return new Reply(200, object("RawEEGID", record.get("RawEEGID").getAsInt()));
            }
        }
        return new Reply(404, error("Not found"));
    }

    /** The records of a user, or no content when there are none. */
    private static Reply listOfUser(List<JsonObject> records, int userId) {
        JsonArray list = new JsonArray();
        for (JsonObject record : records) {
            if (record.get("UserID").getAsInt() == userId) {
                list.add(record);
            }
        }
        return list.size() == 0 ? noContent() : new Reply(200, list);
    }

    /** Copies the request's fields onto a stored record, but for the ones the server keeps. */
    private static void copyFields(JsonObject in, JsonObject record, String... kept) {
        for (Map.Entry<String, JsonElement> field : in.entrySet()) {
            if (!java.util.Arrays.asList(kept).contains(field.getKey())) {
                record.add(field.getKey(), field.getValue());
            }
        }
    }

    private JsonObject findUser(int id) {
        for (JsonObject user : users) {
            if (user.get("ID").getAsInt() == id) {
                return user;
            }
        }
        throw new IllegalStateException("No user " + id);
    }

    private static Matcher match(String regex, String route) {
        Matcher m = Pattern.compile(regex).matcher(route);
        return m.matches() ? m : null;
    }

    private static void require(JsonObject in, String... fields) {
        for (String field : fields) {
            if (!in.has(field) || in.get(field).isJsonNull() || text(in, field).trim().isEmpty()) {
                throw new IllegalArgumentException("The field " + field + " is required.");
            }
        }
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject withoutPassword(JsonObject user) {
        JsonObject out = user.deepCopy();
        out.remove("Password");
        return out;
    }

    private static JsonObject object(String field, Object value) {
        JsonObject out = new JsonObject();
        if (value instanceof Boolean) {
            out.addProperty(field, (Boolean) value);
        } else if (value instanceof Number) {
            out.addProperty(field, (Number) value);
        } else {
            out.addProperty(field, String.valueOf(value));
        }
        return out;
    }

    private static JsonObject error(String message) {
        return object("Error", message);
    }

    private static Reply unauthorised() {
        return new Reply(401, error("Unauthorised - Invalid token."));
    }

    private static Reply noContent() {
        return new Reply(204, null);
    }
}
