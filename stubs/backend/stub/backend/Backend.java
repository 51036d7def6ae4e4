// Stand-in for the app's backend, which can't be had here: a small program that serves the app's
// API over HTTPS on 443 and its recordings over FTP on 21, for every host in stubs/hosts. It answers
// from stubs/backend/data.json, which it reads at start and then changes, in memory, as clients post.
// Start it (README): java -cp CLASSPATH stub.backend.Backend DATA_FILE TARGET_DIR
// It stops when its standard input closes.
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class Backend {

    /** The FTP accounts the app logs in with. */
    static final String[][] FTP_USERS = {{"FTP_USERNAME", "FTP_PASSWORD"}, {"FTP_USER", "FTP_PASSWORD"}};
    static final String SYNC_DATE = "yyyy-MM-dd'T'HH:mm:ss";
    static final String USERS_DATE = "yyyy-MM-dd'T'HH:mm:ss'+0200'";

    final JsonObject data;
    final Gson gson = new GsonBuilder().serializeNulls().create();

    Backend(JsonObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        File target = new File(args[1]);
        Backend backend = new Backend(JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)).getAsJsonObject());
        backend.serveHttps(new File(target, "stub-backend.p12"));
        serveFtp(new File(target, "ftp"));
        System.out.println("Backend stand-in: HTTPS on 443, FTP on 21");
        while (System.in.read() != -1) {
        }
        System.exit(0);
    }

    void serveHttps(File keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Map<String, BiFunction<JsonObject, Map<String, String>, Object>> api = new HashMap<>();
        api.put("/api/syncs", (user, form) -> {
            apply(user, form);
            return syncAnswer(user, SYNC_DATE, true);
        });
        api.put("/api/androids", (user, form) -> {
            apply(user, form);
            return ok("OK");
        });
        api.put("/api/users", (user, form) -> syncAnswer(user, USERS_DATE, false));
        api.put("/api/lastsyncs", (user, form) -> user.get("last_sync").getAsString());
        api.put("/api/numbers", this::nextNumber);
        api.put("/api/newlists", this::newRecord);
        api.put("/api/updatepayments", (user, form) -> {
            addPayout(user, JsonParser.parseString(form.get("sf_user_payout")).getAsJsonObject());
            user.addProperty("payment_value", "0");
            return ok("OK");
        });
        api.put("/api/firebasetokens", (user, form) -> {
            user.addProperty("token", form.get("token"));
            return ok("OK");
        });
        server.createContext("/", exchange -> {
            try {
                handle(exchange, api.get(exchange.getRequestURI().getPath()));
            } catch (Exception e) {
                e.printStackTrace();
                respond(exchange, 500, ok("ERROR"));
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    void handle(HttpExchange exchange, BiFunction<JsonObject, Map<String, String>, Object> endpoint) throws IOException {
        if (endpoint == null) {
            respond(exchange, "POST".equals(exchange.getRequestMethod()) ? 404 : 200, ok("OK"));
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        synchronized (data) {
            JsonObject user = user(form.get("txtUsername"), form.get("txtPassword"));
            if (user == null) {
                JsonObject error = ok("ERROR");
                error.addProperty("message", "Błędny login lub hasło");
                respond(exchange, 401, error);
            } else {
                respond(exchange, 200, endpoint.apply(user, form));
            }
        }
    }

    void respond(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    JsonObject user(String username, String password) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            JsonObject u = user.getAsJsonObject();
            if (u.get("username").getAsString().equals(username) && u.get("cc_pass").getAsString().equals(password)) {
                return u;
            }
        }
        return null;
    }

    static JsonObject ok(String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }

    static JsonObject byId(JsonArray array, String key, int id) {
        for (JsonElement e : array) {
            if (e.getAsJsonObject().get(key).getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static boolean contains(JsonArray ids, int id) {
        for (JsonElement e : ids) {
            if (e.getAsInt() == id) {
                return true;
            }
        }
        return false;
    }

    /** The user with the groups, projects, records, payments and payouts the app stores. */
    JsonArray syncAnswer(JsonObject user, String dateFormat, boolean basesUnderProject) {
        int userId = user.get("id").getAsInt();
        JsonObject answer = user.deepCopy();
        answer.remove("groups");
        JsonArray groups = new JsonArray();
        for (JsonElement groupId : user.getAsJsonArray("groups")) {
            JsonObject group = byId(data.getAsJsonArray("groups"), "id", groupId.getAsInt()).deepCopy();
            JsonArray projects = new JsonArray(), groupBases = new JsonArray();
            for (JsonElement projectId : group.remove("projects").getAsJsonArray()) {
                JsonObject project = byId(data.getAsJsonArray("projects"), "id", projectId.getAsInt()).deepCopy();
                JsonArray bases = new JsonArray();
                for (JsonElement base : data.getAsJsonArray("bases")) {
                    if (base.getAsJsonObject().get("project").getAsInt() == project.get("id").getAsInt()) {
                        bases.add(base);
                    }
                }
                if (basesUnderProject) {
                    project.add("sf_base", bases);
                } else {
                    groupBases.addAll(bases);
                }
                projects.add(project);
            }
            group.add("sf_project", projects);
            if (!basesUnderProject) {
                group.add("sf_base", groupBases);
            }
            groups.add(group);
        }
        answer.add("sf_group", groups);
        JsonArray lists = new JsonArray();
        for (JsonElement record : data.getAsJsonArray("records")) {
            JsonElement owner = record.getAsJsonObject().get("user");
            if (!owner.isJsonNull() && owner.getAsInt() == userId) {
                lists.add(dated(record.getAsJsonObject(), dateFormat));
            }
        }
        answer.add("sf_list", lists);
        answer.add("sf_notes", owned(data.getAsJsonArray("payments"), userId, dateFormat));
        answer.add("sf_user_payout", owned(data.getAsJsonArray("payouts"), userId, dateFormat));
        JsonArray array = new JsonArray();
        array.add(answer);
        return array;
    }

    JsonArray owned(JsonArray rows, int userId, String dateFormat) {
        JsonArray owned = new JsonArray();
        for (JsonElement row : rows) {
            if (row.getAsJsonObject().get("user").getAsInt() == userId) {
                owned.add(dated(row.getAsJsonObject(), dateFormat));
            }
        }
        return owned;
    }

    /** A copy with the dates (stored as yyyy-MM-ddTHH:mm:ss) in the endpoint's format, "null" for none. */
    static JsonObject dated(JsonObject row, String dateFormat) {
        JsonObject copy = row.deepCopy();
        for (String key : row.keySet()) {
            JsonElement value = row.get(key);
            if (value.isJsonArray()) {
                JsonArray rows = new JsonArray();
                for (JsonElement e : value.getAsJsonArray()) {
                    rows.add(dated(e.getAsJsonObject(), dateFormat));
                }
                copy.add(key, rows);
            } else if (key.endsWith("_time") || key.endsWith("_date") || key.endsWith("datetime")
                    || key.equals("updated") || key.equals("synced") || key.equals("created") || key.equals("last_changed")) {
                copy.addProperty(key, value.isJsonNull() ? "null" : reformat(value.getAsString(), SYNC_DATE, dateFormat));
            }
        }
        return copy;
    }

    static String reformat(String date, String from, String to) {
        try {
            return new SimpleDateFormat(to).format(new SimpleDateFormat(from).parse(date));
        } catch (java.text.ParseException e) {
            return date;
        }
    }

    /** A date as the app's Gson writes it, stored as yyyy-MM-ddTHH:mm:ss. */
    String appDate(JsonElement date) {
        return date == null || date.isJsonNull() ? null : new SimpleDateFormat(SYNC_DATE).format(gson.fromJson(date, Date.class));
    }

    static JsonArray rows(String posted) {
        JsonElement rows = posted == null ? JsonNull.INSTANCE : JsonParser.parseString(posted);
        return rows.isJsonArray() ? rows.getAsJsonArray() : new JsonArray();
    }

    /** Applies the rows the app sends: its records, notes, user times and payouts. */
    void apply(JsonObject user, Map<String, String> form) {
        int userId = user.get("id").getAsInt();
        for (JsonElement posted : rows(form.get("sf_list"))) {
            JsonObject list = posted.getAsJsonObject();
            JsonObject record = byId(data.getAsJsonArray("records"), "id", list.get("id").getAsInt());
            if (record == null) {
                continue;
            }
            for (String key : new String[]{"first_name", "last_name", "name", "phone_number", "email", "views", "status", "descr", "call_count", "status_count"}) {
                if (list.has(key)) {
                    record.add(key, list.get(key));
                }
            }
            record.addProperty("callback_time", appDate(list.get("callback_time")));
            record.addProperty("updated", appDate(list.get("updated")));
            record.addProperty("user", userId);
        }
        for (JsonElement posted : rows(form.get("sf_notes"))) {
            JsonObject note = posted.getAsJsonObject();
            JsonObject record = note.has("sf_list") ? byId(data.getAsJsonArray("records"), "id", note.getAsJsonObject("sf_list").get("id").getAsInt()) : null;
            if (record == null) {
                continue;
            }
            JsonObject stored = new JsonObject();
            stored.addProperty("remote_id", nextNoteId());
            stored.add("note", note.get("note"));
            stored.addProperty("note_datetime", appDate(note.get("created")));
            for (String key : new String[]{"status", "project", "payment_value", "filename", "filename_long"}) {
                stored.add(key, note.has(key) ? note.get(key) : JsonNull.INSTANCE);
            }
            stored.addProperty("compressed", note.has("compressed") && note.get("compressed").getAsBoolean());
            stored.addProperty("uploaded", note.has("uploaded") && note.get("uploaded").getAsBoolean());
            record.getAsJsonArray("sf_notes").add(stored);
        }
        for (JsonElement posted : rows(form.get("sf_user_time"))) {
            JsonObject time = posted.getAsJsonObject();
            time.remove("sf_user");
            time.remove("sf_list");
            time.addProperty("user", userId);
            data.getAsJsonArray("user_times").add(time);
        }
        for (JsonElement posted : rows(form.get("sf_user_payout"))) {
            addPayout(user, posted.getAsJsonObject());
        }
        if (form.get("last_sync") != null) {
            user.addProperty("last_sync", reformat(appDate(JsonParser.parseString(form.get("last_sync"))), SYNC_DATE, USERS_DATE));
        }
    }

    int nextNoteId() {
        int id = 0;
        for (JsonElement record : data.getAsJsonArray("records")) {
            for (JsonElement note : record.getAsJsonObject().getAsJsonArray("sf_notes")) {
                id = Math.max(id, note.getAsJsonObject().get("remote_id").getAsInt());
            }
        }
        return id + 1;
    }

    void addPayout(JsonObject user, JsonObject posted) {
        JsonArray payouts = data.getAsJsonArray("payouts");
        String actionDate = appDate(posted.get("action_date"));
        for (JsonElement e : payouts) {
            JsonObject payout = e.getAsJsonObject();
            if (payout.get("user").equals(user.get("id")) && String.valueOf(actionDate).equals(payout.get("action_date").getAsString())) {
                return;
            }
        }
        JsonObject payout = new JsonObject();
        payout.addProperty("remote_id", payouts.size() + 1);
        payout.add("user", user.get("id"));
        payout.addProperty("action_date", actionDate);
        payout.add("action", posted.get("action"));
        payout.add("status", posted.get("status"));
        payout.add("payment_value", posted.get("payment_value"));
        payouts.add(payout);
    }

    /** Hands the next unassigned NEW record of the project's bases to the user. */
    Object nextNumber(JsonObject user, Map<String, String> form) {
        for (JsonElement e : data.getAsJsonArray("records")) {
            JsonObject record = e.getAsJsonObject();
            JsonObject base = byId(data.getAsJsonArray("bases"), "id", record.get("sf_base_id").getAsInt());
            if (record.get("user").isJsonNull() && "NEW".equals(record.get("status").getAsString())
                    && base.get("project").getAsString().equals(form.get("sf_project"))) {
                record.add("user", user.get("id"));
                JsonArray answer = new JsonArray();
                answer.add(dated(record, SYNC_DATE));
                return answer;
            }
        }
        JsonArray none = new JsonArray();
        none.add(ok("ERROR"));
        return none;
    }

    /** Adds a contact to the first base of the project, in the view it was added from. */
    Object newRecord(JsonObject user, Map<String, String> form) {
        JsonObject answer;
        String phone = form.getOrDefault("phone", "").trim();
        JsonObject base = null;
        for (JsonElement e : data.getAsJsonArray("bases")) {
            if (base == null && e.getAsJsonObject().get("project").getAsString().equals(form.get("project"))) {
                base = e.getAsJsonObject();
            }
        }
        if (phone.isEmpty() || base == null) {
            answer = ok("ERROR");
            answer.addProperty("message", phone.isEmpty() ? "Podaj numer telefonu" : "Nieznany projekt");
            return answer;
        }
        JsonArray records = data.getAsJsonArray("records");
        int id = 0;
        for (JsonElement e : records) {
            id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
        }
        JsonObject record = new JsonObject();
        record.addProperty("id", id + 1);
        record.add("user", user.get("id"));
        record.addProperty("first_name", form.get("first_name"));
        record.addProperty("last_name", form.get("last_name"));
        record.addProperty("name", form.get("name"));
        record.addProperty("phone_number", phone);
        record.addProperty("email", form.get("email"));
        record.addProperty("views", form.get("view"));
        record.addProperty("status", "NEW");
        String now = new SimpleDateFormat(SYNC_DATE).format(new Date());
        for (String key : new String[]{"callback_time", "synced", "last_changed"}) {
            record.add(key, JsonNull.INSTANCE);
        }
        record.addProperty("updated", now);
        record.addProperty("created", now);
        record.addProperty("closed_status", "NEW");
        record.addProperty("descr", "");
        record.add("sf_base_id", base.get("id"));
        record.add("sf_base_name", base.get("name"));
        record.addProperty("call_count", "0");
        record.addProperty("status_count", "0");
        record.addProperty("payment_value", "0");
        record.addProperty("project", form.get("project"));
        record.addProperty("success", false);
        record.add("sf_notes", new JsonArray());
        records.add(record);
        answer = ok("OK");
        answer.addProperty("message", "Dodano kontakt");
        answer.addProperty("id", gson.toJson(dated(record, SYNC_DATE)));
        return answer;
    }

    static void serveFtp(File root) throws Exception {
        new File(root, "web/web/recordings").mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        for (String[] account : FTP_USERS) {
            BaseUser user = new BaseUser();
            user.setName(account[0]);
            user.setPassword(account[1]);
            user.setHomeDirectory(root.getAbsolutePath());
            user.setAuthorities(java.util.Arrays.<Authority>asList(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
            factory.getUserManager().save(user);
        }
        factory.createServer().start();
    }
}
