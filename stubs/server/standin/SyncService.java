package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the app's online sync and sign-in service (https://www.service.example/api/ACTION.php,
 * and http://www-dev.service.example for the dev site) and for the help desk's upload
 * (https://helpdesk.vendor.example/scripts/api/upload_app_info.php), on the JDK's own HTTP server.
 * Worked out from the client (SyncManager, WebRequest, HistoryItem, BandDataStore): accounts with
 * their users and passwords, records and history items, snapshots, uploads, files and rollbacks,
 * all kept in memory while the JVM runs; help-desk uploads are kept in a folder
 * (standin.helpdesk.dir, target/helpdesk by default). New accounts are Basic; only setPlan, a
 * test's own call, sets Plus or Pro; stop, another, has it answer no request until start. The host names reach it through a JDK hosts file
 * (-Djdk.net.hosts.file) and its certificate (-Dstandin.keystore) is made at build time.
 */
public final class SyncService {
    private static final String OWNER = "standin.owner";
    /** The running service's plan setter, kept where every class loader of this JVM (each Robolectric sandbox) finds it. */
    private static final String PLAN = "standin.plan";
    /** Set while a test has the service stopped; kept where every class loader of this JVM finds it. */
    private static final String STOPPED = "standin.stopped";
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS").withZone(ZoneOffset.UTC);

    private final Map<String, Account> accounts = new HashMap<>();
    private int accountCount;
    private final Map<String, Integer> ids = new HashMap<>();
    private long lastMicros;
    private int helpDeskCount;

    /** One account: its records by table, history items, passwords by user name and files. */
    static final class Account {
        String id;
        String name;
        final Map<String, Map<String, Map<String, String>>> tables = new LinkedHashMap<>();
        final List<Map<String, String>> history = new ArrayList<>();
        final Map<String, Map<String, String>> removed = new HashMap<>();
        final Map<String, String> passwords = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        Map<String, String> record(String table, String record) {
            return tables.computeIfAbsent(table, t -> new LinkedHashMap<>()).computeIfAbsent(record, r -> new LinkedHashMap<>());
        }
    }

    /** A record id that no other account of the service holds. */
    private String newId(String prefix) {
        return prefix + ids.merge(prefix, 1, Integer::sum);
    }

    /** Starts the service on ports 443 (https) and 80 (http) once per JVM, or again after stop; when another process serves the ports, leaves them to it. */
    public static void start() throws Exception {
        System.clearProperty(STOPPED);
        if (System.getProperty(OWNER) != null) return;
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return;
        }
        char[] password = System.getProperty("standin.keystorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/service.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        SyncService service = new SyncService();
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", service::handle);
            server.start();
        }
        System.setProperty(OWNER, "1");
        BiFunction<String, String, String> plan = service::plan;
        System.getProperties().put(PLAN, plan);
    }

    /** A test's own call: the service this JVM started answers no request, as a stopped one, until start. */
    public static void stop() {
        System.setProperty(STOPPED, "1");
    }

    /** Runs the service alone until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Service stand-in listening on 127.0.0.1:443 and :80");
        Thread.currentThread().join();
    }

    /** A test's own call: sets the level of the account of this name ("basic", "plus" or "pro") at the stand-in this JVM started. */
    @SuppressWarnings("unchecked")
    public static void setPlan(String accountName, String level) throws IOException {
        BiFunction<String, String, String> plan = (BiFunction<String, String, String>) System.getProperties().get(PLAN);
        if (plan == null) throw new IOException("no stand-in started in this JVM");
        String answer = plan.apply(accountName, level);
        if (!answer.equals("success")) throw new IOException(answer);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        if (System.getProperty(STOPPED) != null) {
            exchange.close();
            return;
        }
        byte[] answer;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/scripts/api/upload_app_info.php")) {
                answer = helpDesk(params);
            } else if (path.startsWith("/api/") && path.endsWith(".php")) {
                answer = api(path.substring(5, path.length() - 4), credentials(exchange), params);
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = text("bad_request");
        }
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String[] credentials(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return new String[] {"", ""};
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? new String[] {pair, ""} : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
    }

    private byte[] api(String action, String[] credentials, Map<String, String> params) throws Exception {
        String accountName = params.getOrDefault("accountname", "");
        String username = credentials[0];
        Account account = accounts.get(accountName.toLowerCase());
        if (action.equals("lookup")) {
            if (account == null) {
                if (accountName.isEmpty() || username.isEmpty()) return text("lookup_failed");
                account = createAccount(accountName, username, credentials[1]);
                return text(account.id + "," + account.name + ",1");
            }
        }
        if (account == null) return text("lookup_failed");
        String known = account.passwords.get(username.toLowerCase());
        String userId = find(account, "user", "username", username);
        if (known == null && userId != null && !credentials[1].isEmpty()) {
            account.passwords.put(username.toLowerCase(), credentials[1]);
            known = credentials[1];
        }
        if (userId == null || known == null || !known.equals(credentials[1])) return text("password_mismatch");
        if ("0".equals(account.record("user", userId).get("active"))) return text("user_inactive");
        String device = params.getOrDefault("device_name", "");
        switch (action) {
            case "lookup":
                return text(account.id + "," + account.name + ",0");
            case "download":
                if ("1".equals(params.get("get_history"))) return json(history(account, userId, params));
                // The whole account goes to a device that has no sync point yet (first sync, reset).
                boolean noSyncPoint = params.getOrDefault("after_time", "").isEmpty() && params.getOrDefault("after_item", "").isEmpty();
                if ("1".equals(params.get("include_source_items")) && noSyncPoint) return json(snapshot(account, userId));
                return json(itemsAfter(account, userId, params));
            case "upload":
                int before = account.history.size();
                upload(account, userId, username, device, params.getOrDefault("xml", ""));
                return json(account.history.subList(before, account.history.size()));
            case "rollback":
                rollback(account, userId, username, device, params.getOrDefault("rollback_items", ""));
                return text("[]");
            case "uploadFile":
                if (account.tables.getOrDefault(params.get("table"), Map.of()).get(params.get("record")) == null) return text("no_record");
                account.files.put(params.get("table") + "/" + params.get("record"),
                        Base64.getMimeDecoder().decode(params.getOrDefault("file", "")));
                return text("success");
            case "downloadFile":
                byte[] file = account.files.get(params.get("table") + "/" + params.get("record"));
                return file == null ? text("file_missing") : file;
            default:
                return text("bad_action");
        }
    }

    private Account createAccount(String accountName, String username, String password) {
        Account account = new Account();
        account.id = "a" + (++accountCount);
        account.name = accountName;
        accounts.put(accountName.toLowerCase(), account);
        Map<String, String> record = account.record("account", account.id);
        record.put("name", accountName);
        record.put("name_display", accountName);
        record.put("plus", "0");
        record.put("pro", "0");
        String projectId = newId("p");
        Map<String, String> project = account.record("project", projectId);
        project.put("name", accountName);
        project.put("active", "1");
        project.put("sort_order", "1");
        Map<String, String> user = account.record("user", newId("u"));
        user.put("username", username);
        user.put("admin", "1");
        user.put("projects", projectId);
        user.put("active", "1");
        user.put("edit_access", "3");
        account.passwords.put(username.toLowerCase(), password);
        return account;
    }

    private static String find(Account account, String table, String field, String value) {
        for (Map.Entry<String, Map<String, String>> record : account.tables.getOrDefault(table, Map.of()).entrySet()) {
            if (value.equalsIgnoreCase(record.getValue().get(field))) return record.getKey();
        }
        return null;
    }

    /** The whole account as parseWebResponse reads it: tables of records of fields, and meta.meta.timestamp. */
    private Map<String, Object> snapshot(Account account, String userId) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("meta", Map.of("meta", Map.of("timestamp", stamp())));
        for (Map.Entry<String, Map<String, Map<String, String>>> table : account.tables.entrySet()) {
            Map<String, Object> records = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, String>> record : table.getValue().entrySet()) {
                Map<String, String> fields = new LinkedHashMap<>();
                for (Map.Entry<String, String> field : record.getValue().entrySet()) {
                    String key = field.getKey();
                    int owner = key.indexOf('#');
                    if (owner >= 0) {
                        if (!key.substring(owner + 1).equals(userId)) continue;
                        key = key.substring(0, owner);
                    }
                    fields.put(key, field.getValue());
                }
                records.put(record.getKey(), fields);
            }
            result.put(table.getKey(), records);
        }
        return result;
    }

    /** History items after after_time (or after_item), oldest first, at most limit. */
    private static List<Map<String, String>> itemsAfter(Account account, String userId, Map<String, String> params) {
        String afterTime = params.getOrDefault("after_time", "");
        long afterItem = params.containsKey("after_item") ? Long.parseLong("0" + params.get("after_item").replaceAll("\\D", "")) : 0;
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 1000;
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> item : account.history) {
            if (result.size() >= limit) break;
            if (item.get("timestamp").compareTo(afterTime) <= 0 || Long.parseLong(item.get("id")) <= afterItem) continue;
            if (visible(item, userId)) result.add(item);
        }
        return result;
    }

    /** The newest history items, newest first, in chunks of 50 (get_history_chunk counts from 0). */
    private static List<Map<String, String>> history(Account account, String userId, Map<String, String> params) {
        int chunk = Integer.parseInt(params.getOrDefault("get_history_chunk", "0"));
        List<Map<String, String>> result = new ArrayList<>();
        int skip = chunk * 50;
        for (int i = account.history.size() - 1; i >= 0 && result.size() < 50; i--) {
            if (!visible(account.history.get(i), userId)) continue;
            if (skip-- > 0) continue;
            result.add(account.history.get(i));
        }
        return result;
    }

    private static boolean visible(Map<String, String> item, String userId) {
        return !"1".equals(item.get("personal")) || userId.equals(item.get("user"));
    }

    /** Keeps the posted items: each changes the account's records and becomes a history item. */
    private void upload(Account account, String userId, String username, String device, String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setCoalescing(true);
        NodeList items = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            String table = child(item, "table");
            String field = child(item, "field");
            if (table.equals("account") && (field.equals("plus") || field.equals("pro"))) continue;
            apply(account, child(item, "action"), table, child(item, "record"), field, child(item, "value"), userId, username, device, "0");
        }
    }

    private static String child(Element item, String name) {
        NodeList nodes = item.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    private void apply(Account account, String action, String table, String record, String field, String value,
                       String userId, String username, String device, String rollback) {
        String personal = "0";
        String key = field;
        if ((table.equals("song") || table.equals("document")) && field.startsWith("personal_")) {
            personal = "1";
            field = field.substring("personal_".length());
            key = key + "#" + userId;
        } else if (field.equals("rating")) {
            key = "rating_" + userId;
        }
        Map<String, Map<String, String>> records = account.tables.computeIfAbsent(table, t -> new LinkedHashMap<>());
        Map<String, String> item = new LinkedHashMap<>();
        item.put("id", String.valueOf(account.history.size() + 1));
        if (action.equals("insert")) {
            account.record(table, record);
        } else if (action.equals("update")) {
            account.record(table, record).put(key, value);
        } else if (action.equals("delete")) {
            Map<String, String> gone = records.remove(record);
            if (gone != null) account.removed.put(item.get("id"), gone);
        }
        item.put("action", action);
        item.put("table", table);
        item.put("record", record);
        item.put("field", field);
        item.put("value", value);
        item.put("personal", personal);
        item.put("source", device);
        item.put("rollback", rollback);
        item.put("timestamp", stamp());
        item.put("user", userId);
        item.put("username", username);
        account.history.add(item);
    }

    /** Undoes the picked history items: an update gets its earlier value back, an insert is deleted, a delete restored. */
    private void rollback(Account account, String userId, String username, String device, String ids) {
        for (String id : ids.split(",")) {
            int index = id.isEmpty() ? -1 : Integer.parseInt(id.trim()) - 1;
            if (index < 0 || index >= account.history.size()) continue;
            Map<String, String> item = account.history.get(index);
            String table = item.get("table");
            String record = item.get("record");
            String field = "1".equals(item.get("personal")) ? "personal_" + item.get("field") : item.get("field");
            switch (item.get("action")) {
                case "update":
                    String earlier = "";
                    for (int i = 0; i < index; i++) {
                        Map<String, String> before = account.history.get(i);
                        if (before.get("action").equals("update") && before.get("table").equals(table)
                                && before.get("record").equals(record) && before.get("field").equals(item.get("field"))
                                && before.get("personal").equals(item.get("personal"))) earlier = before.get("value");
                    }
                    apply(account, "update", table, record, field, earlier, userId, username, device, "1");
                    break;
                case "insert":
                    apply(account, "delete", table, record, "", "", userId, username, device, "1");
                    break;
                case "delete":
                    apply(account, "insert", table, record, "", "", userId, username, device, "1");
                    for (Map.Entry<String, String> value : account.removed.getOrDefault(item.get("id"), Map.of()).entrySet()) {
                        if (value.getKey().contains("#")) continue;
                        apply(account, "update", table, record, value.getKey(), value.getValue(), userId, username, device, "1");
                    }
                    break;
                default:
            }
        }
    }

    /** Sets an account's level and records it as history items, so its devices get it on their next download. */
    private synchronized String plan(String accountName, String level) {
        Account account = accounts.get(accountName.toLowerCase());
        if (account == null) return "lookup_failed";
        apply(account, "update", "account", account.id, "plus", level.equals("basic") ? "0" : "1", "", "", "service", "0");
        apply(account, "update", "account", account.id, "pro", level.equals("pro") ? "1" : "0", "", "", "service", "0");
        return "success";
    }

    /** Keeps each posted field in a folder of its ticket; the screenshot as a PNG. Answers 1 as the help menu reads it. */
    private byte[] helpDesk(Map<String, String> params) throws IOException {
        File dir = new File(System.getProperty("standin.helpdesk.dir", "target/helpdesk"),
                "ticket-" + params.getOrDefault("ticket", "0") + "-" + (++helpDeskCount));
        dir.mkdirs();
        for (Map.Entry<String, String> field : params.entrySet()) {
            if (field.getKey().equals("screen_shot")) {
                Files.write(new File(dir, "screen_shot.png").toPath(), Base64.getMimeDecoder().decode(field.getValue()));
            } else {
                Files.write(new File(dir, field.getKey() + ".txt").toPath(), field.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return text("1");
    }

    /** A moment later than every one handed out before, as the item timestamps compare. */
    private String stamp() {
        Instant now = Instant.now();
        long micros = Math.max(now.getEpochSecond() * 1_000_000L + now.getNano() / 1000, lastMicros + 1);
        lastMicros = micros;
        return STAMP.format(Instant.ofEpochSecond(micros / 1_000_000L, (micros % 1_000_000L) * 1000));
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return result;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            result.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return result;
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] json(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(value, out);
        return text(out.toString());
    }

    private static void writeJson(Object value, StringBuilder out) {
        if (value instanceof Map) {
            out.append('{');
            String comma = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(comma);
                writeJson(entry.getKey(), out);
                out.append(':');
                writeJson(entry.getValue(), out);
                comma = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String comma = "";
            for (Object element : (List<?>) value) {
                out.append(comma);
                writeJson(element, out);
                comma = ",";
            }
            out.append(']');
        } else {
            out.append('"');
            for (char c : String.valueOf(value).toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }
}
