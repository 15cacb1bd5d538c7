package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's server, which can't be had here. On 127.0.0.1:80 it answers the REST API
 * at http://app.example/apis/lujian/ (ApiUser, ApiDict, ApiDetect; HTTP Basic auth), the version
 * file and apk under /apis/static/apks/lujian/, the print and statistics pages, the Qiniu upload
 * at http://upload.example/ and the uploaded files at http://qslujian.img.example/ and
 * http://images.example/; on 127.0.0.1:6688 the upload token (/index/qn_token?scope=). Accounts,
 * companies, dictionaries and the version come from stubs/data.json; records, pictures, results,
 * orders and files are kept in memory for the life of the instance. Where the JVM is given a trust
 * store (javax.net.ssl.trustStore, made by the build with the stand-in's key), it also answers the
 * plate recognition at https://api.example/ on 127.0.0.1:443: the plate set in plateSeen, or none.
 */
public final class ApiServer {
    private static final String API = "/apis/lujian/", APK = "/apis/static/apks/lujian/";
    private static final String BASE = "http://app.example" + API, IMG = "http://qslujian.img.example/";
    private static final int FINISHED = 900, CONFIRM = 500, DETECTING = 200;
    private static final int PIC_PUNISH = 10010, PIC_HEAVY = 30000;
    private static ApiServer instance;

    /** Files uploaded through the Qiniu stand-in (and the sample pictures), by key. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** What the plate recognition reads from the next photo: {number, type code}, or null for nothing; {} answers an error page. */
    public volatile String[] plateSeen;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, ObjectNode> users = new LinkedHashMap<>();
    private final Map<Integer, ObjectNode> companies = new LinkedHashMap<>();
    private final TreeMap<Integer, Rec> records = new TreeMap<>();
    private final Map<String, Integer> vehicles = new LinkedHashMap<>();
    private JsonNode data;
    private ObjectNode version;
    private byte[] apk;
    private int pictureId;

    /** One detection record with everything the app has sent for it. */
    private static final class Rec {
        int id, company, staff, qualified;
        ObjectNode basic, result, heavy, punish;
        final Map<Integer, ObjectNode> pics = new LinkedHashMap<>();
    }

    /** An answer other than success: HTTP status, message and per-field detail (400 only). */
    private static final class Fail extends RuntimeException {
        final int status;
        final ObjectNode detail;

        Fail(int status, String message, ObjectNode detail) {
            super(message);
            this.status = status;
            this.detail = detail;
        }
    }

    private static final class Html {
        final String text;

        Html(String text) {
            this.text = text;
        }
    }

    private ApiServer() {
        reset();
    }

    /** Starts the server once in this JVM (ports 80 and 6688 on 127.0.0.1) and returns it. */
    public static synchronized ApiServer start() {
        if (instance != null) return instance;
        ApiServer server = new ApiServer();
        Exception[] error = new Exception[1];
        // Started from a daemon thread, so the server's own threads don't keep a test JVM alive.
        // A test sandbox with another class loader starts its own copy: the older one gives way.
        Object older = System.getProperties().get("standin.ApiServer");
        if (older instanceof Runnable) ((Runnable) older).run();
        Thread starter = new Thread(() -> {
            try {
                HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                web.createContext("/", server::handleWeb);
                web.setExecutor(Executors.newCachedThreadPool(task -> {
                    Thread thread = new Thread(task, "stand-in server");
                    thread.setDaemon(true);
                    return thread;
                }));
                web.start();
                HttpServer token = HttpServer.create(new InetSocketAddress("127.0.0.1", 6688), 0);
                token.createContext("/", server::handleToken);
                token.start();
                HttpsServer tls = null;
                String store = System.getProperty("javax.net.ssl.trustStore");
                if (store != null && new File(store).isFile()) {
                    char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
                    KeyStore keys = KeyStore.getInstance("PKCS12");
                    try (FileInputStream in = new FileInputStream(store)) {
                        keys.load(in, password);
                    }
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(keys, password);
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(kmf.getKeyManagers(), null, null);
                    tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                    tls.setHttpsConfigurator(new HttpsConfigurator(context));
                    tls.createContext("/", server::handleWeb);
                    tls.start();
                }
                HttpsServer https = tls;
                System.getProperties().put("standin.ApiServer", (Runnable) () -> {
                    web.stop(0);
                    token.stop(0);
                    if (https != null) https.stop(0);
                });
            } catch (IOException | GeneralSecurityException e) {
                error[0] = e;
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (error[0] != null) throw new IllegalStateException("stand-in server cannot listen", error[0]);
        return instance = server;
    }

    /** Back to the contents of stubs/data.json: no records, files or tokens. */
    public synchronized void reset() {
        try {
            data = mapper.readTree(new File(System.getProperty("standin.data", "stubs/data.json")));
        } catch (IOException e) {
            throw new IllegalStateException("stubs/data.json", e);
        }
        users.clear();
        companies.clear();
        records.clear();
        vehicles.clear();
        files.clear();
        tokens.clear();
        plateSeen = null;
        pictureId = 0;
        for (JsonNode c : data.get("companies")) companies.put(c.get("companyid").asInt(), (ObjectNode) c.deepCopy());
        for (JsonNode u : data.get("users")) users.put(u.get("username").asText(), (ObjectNode) u.deepCopy());
        version = data.get("version").deepCopy();
        apk = null;
        for (JsonNode d : data.path("dict").path("picturedesc"))
            if (d.hasNonNull("sample")) files.put(d.get("sample").asText(), samplePicture());
    }

    /** Upload tokens issued so far stop working: the next upload gets 401. */
    public void revokeTokens() {
        tokens.clear();
    }

    /** The version that version.json offers, and the apk served at its url + file_name. */
    public synchronized void setVersion(int number, boolean force, byte[] apkFile) {
        version.put("version", number).put("force", force).put("update_log", "版本 " + number);
        apk = apkFile;
    }

    // ---------------------------------------------------------------- HTTP

    private void handleWeb(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            Object answer;
            if (host.equals("upload.example")) {
                answer = upload(ex);
            } else if (host.equals("api.example") && path.equals("/api/platedetect/imgdetect")) {
                answer = plate(ex);
            } else if (host.equals("qslujian.img.example") || host.equals("images.example")) {
                // from the request line as sent: "http://host//a/b.jpg" must give the key "a/b.jpg"
                String target = ex.getRequestURI().toString().replaceFirst("[?#].*", "").replaceFirst("^/+", "");
                answer = file(URLDecoder.decode(target.replace("+", "%2B"), StandardCharsets.UTF_8));
            } else if (host.equals("app.example") && path.startsWith(APK)) {
                answer = apkFile(path.substring(APK.length()));
            } else if (host.equals("app.example") && path.startsWith(API)) {
                byte[] body = ex.getRequestBody().readAllBytes();
                synchronized (this) {
                    answer = api(ex, path.substring(API.length()).split("/"), query(ex), body);
                }
            } else {
                throw new Fail(404, "未找到。", null);
            }
            send(ex, answer);
        } catch (Fail f) {
            ObjectNode error = mapper.createObjectNode().put("code", f.status).put("message", f.getMessage());
            if (f.detail != null) error.set("detail", f.detail);
            if (f.status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"api\"");
            send(ex, f.status, "application/json; charset=utf-8", mapper.writeValueAsBytes(error));
        } catch (RuntimeException e) {
            ObjectNode error = mapper.createObjectNode().put("code", 500).put("message", String.valueOf(e));
            send(ex, 500, "application/json; charset=utf-8", mapper.writeValueAsBytes(error));
        }
    }

    /** Plate recognition: a multipart photo with its token; status 1 and the plate, 0 for none, or an error page. */
    private Object plate(HttpExchange ex) throws IOException {
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!form.contains("name=\"file\"") || !form.contains("name=\"token\""))
            throw new Fail(400, "file and token required", null);
        String[] seen = plateSeen;
        if (seen != null && seen.length == 0) return new Html("<html><body><h1>502 Bad Gateway</h1></body></html>");
        ObjectNode answer = mapper.createObjectNode().put("status", seen == null ? 0 : 1);
        if (seen != null) answer.putObject("data").put("platenumber", seen[0]).put("platetypecode", seen[1]);
        return answer;
    }

    private void handleToken(HttpExchange ex) throws IOException {
        String scope = query(ex).get("scope");
        if (!ex.getRequestURI().getPath().equals("/index/qn_token") || scope == null || scope.isEmpty()) {
            send(ex, 400, "text/plain; charset=utf-8", "scope required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = scope + ":" + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        send(ex, 200, "text/plain; charset=utf-8", token.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, Object answer) throws IOException {
        if (answer == null) {
            ex.sendResponseHeaders(204, -1);
            ex.close();
        } else if (answer instanceof byte[]) {
            String path = ex.getRequestURI().getPath().toLowerCase();
            send(ex, 200, path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") || path.endsWith(".jpeg")
                    ? "image/jpeg" : "application/octet-stream", (byte[]) answer);
        } else if (answer instanceof Html) {
            send(ex, 200, "text/html; charset=utf-8", ((Html) answer).text.getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json; charset=utf-8", mapper.writeValueAsBytes(answer));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    // ---------------------------------------------------------------- REST API

    private Object api(HttpExchange ex, String[] seg, Map<String, String> q, byte[] body) {
        String method = ex.getRequestMethod(), path = String.join("/", seg);
        // The two pages are fetched without the account (plain HTTP GET by the app).
        if (method.equals("GET") && path.matches("statistic/\\d+")) return statistic(num(seg[1]));
        if (method.equals("GET") && path.matches("detect/print/\\d+")) return print(num(seg[2]));
        ObjectNode user = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        String route = method + " " + path.replaceAll("(^|/)-?\\d+(?=/|$)", "$1#");
        switch (route) {
            case "GET init":
                return login(user, ex.getRequestHeaders().getFirst("identifying-code"));
            case "PATCH init/#":
                return updateUser(user, num(seg[1]), json(body));
            case "GET detect/record/filter/status":
                return data.get("record_filter_status");
            case "GET dict/config_exh_detect":
                return configExhDetect(rec(user, intParam(q, "did", 0)));
            case "GET detect/records":
                return records(user, q);
            case "POST detect/basic":
                return createBasic(user, json(body));
            case "GET detect/basic/#":
                return basicOut(rec(user, num(seg[2])));
            case "PUT detect/basic/#":
                return updateBasic(rec(user, num(seg[2])), json(body));
            case "POST detect/#/picture":
                return savePicture(user, rec(user, num(seg[1])), 0, json(body));
            case "PUT detect/#/picture/#":
                return savePicture(user, rec(user, num(seg[1])), num(seg[3]), json(body));
            case "DELETE detect/#/picture/#":
                picture(rec(user, num(seg[1])), num(seg[3]));
                rec(user, num(seg[1])).pics.remove(num(seg[3]));
                return null;
            case "POST detect/heavy":
                return saveHeavy(user, json(body), 0);
            case "GET detect/heavy/#":
            case "PUT detect/heavy/#": {
                Rec rec = rec(user, num(seg[2]));
                if (rec.heavy == null) throw new Fail(404, "未找到。", null);
                return method.equals("GET") ? heavyOut(rec) : saveHeavy(user, json(body), rec.id);
            }
            case "POST detect/unite_punish_order":
                return savePunish(user, json(body));
            case "GET detect/unite_punish_order/#":
                return punishOut(rec(user, num(seg[2])));
            case "POST detect/#/faopasmoke":
                return saveResult(user, rec(user, num(seg[1])), json(body));
            case "GET vehicle":
                return vehicles(q);
            default:
                if (method.equals("GET") && seg.length == 2 && seg[0].equals("dict") && data.get("dict").has(seg[1]))
                    return dict(seg[1], q);
                if (method.equals("GET") && seg.length == 3 && seg[0].equals("dict") && seg[1].matches("vehicletype|area"))
                    return dictEntry(seg[1], seg[2]);
                throw new Fail(404, "未找到。", null);
        }
    }

    private ObjectNode authenticate(String header) {
        if (header != null && header.startsWith("Basic ")) {
            try {
                String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                ObjectNode user = colon < 0 ? null : users.get(pair.substring(0, colon));
                if (user != null && user.get("password").asText().equals(pair.substring(colon + 1))) return user;
            } catch (IllegalArgumentException ignore) {
                // not base64: refused below
            }
        }
        throw new Fail(401, header == null ? "身份认证信息未提供。" : "用户名或密码错误。", null);
    }

    private ObjectNode json(byte[] body) {
        try {
            JsonNode node = mapper.readTree(body);
            if (node instanceof ObjectNode) return (ObjectNode) node;
        } catch (IOException ignore) {
            // answered below
        }
        throw new Fail(400, "JSON 解析错误", null);
    }

    private static int num(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new Fail(404, "未找到。", null);
        }
    }

    private static int intParam(Map<String, String> q, String name, int absent) {
        String value = q.get(name);
        if (value == null || value.isEmpty()) return absent;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw invalid(name, "请填写合法的整数值。");
        }
    }

    /** A 400 whose detail names the field; "veh.vin" nests as {"veh": {"vin": [...]}}. */
    private static Fail invalid(String field, String message) {
        ObjectNode detail = new ObjectMapper().createObjectNode(), at = detail;
        String[] names = field.split("\\.");
        for (int i = 0; i < names.length - 1; i++) at = at.putObject(names[i]);
        at.putArray(names[names.length - 1]).add(message);
        return new Fail(400, null, detail);
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        return value == null || value.isNull() ? "" : value.asText();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---------------------------------------------------------------- users

    private ObjectNode login(ObjectNode user, String identifyingCode) {
        if (identifyingCode == null || identifyingCode.isEmpty()) throw invalid("identifying_code", "缺少设备识别码。");
        user.put("identifying_code", identifyingCode);
        return userOut(user);
    }

    private ObjectNode updateUser(ObjectNode user, int userid, ObjectNode body) {
        if (user.get("userid").asInt() != userid) throw new Fail(403, "您没有执行该操作的权限。", null);
        String password = text(body, "password");
        if (!password.isEmpty()) {
            if (password.length() < 6) throw invalid("password", "密码长度不能少于6位。");
            user.put("password", password);
        }
        if (body.hasNonNull("detect_line")) user.put("detect_line", body.get("detect_line").asText());
        if (body.has("gpsx")) user.put("gpsx", body.get("gpsx").asDouble());
        if (body.has("gpsy")) user.put("gpsy", body.get("gpsy").asDouble());
        return userOut(user);
    }

    private ObjectNode userOut(ObjectNode user) {
        ObjectNode out = user.deepCopy();
        out.remove(Arrays.asList("password", "companyid"));
        ObjectNode company = companies.get(user.get("companyid").asInt()).deepCopy();
        company.set("area", dictEntry("area", company.get("areacode").asText()));
        out.set("company", company);
        out.put("url_statistic", BASE + "statistic/" + user.get("userid").asInt());
        return out;
    }

    // ---------------------------------------------------------------- dictionaries

    private ArrayNode dict(String name, Map<String, String> q) {
        ArrayNode out = mapper.createArrayNode();
        for (JsonNode entry : data.get("dict").get(name)) {
            if (name.equals("vehicletype") && q.containsKey("fathercode")) {
                // children one level below the given code ("" gives the top level)
                String father = q.get("fathercode"), code = entry.get("code").asText();
                if (!code.startsWith(father) || code.length() != father.length() + 1) continue;
            } else if (name.equals("area")) {
                String parent = q.getOrDefault("areacode", ""), code = entry.get("areacode").asText();
                String prefix = parent.endsWith("0000") ? parent.substring(0, 2) : parent.endsWith("00") ? parent.substring(0, 4) : null;
                boolean child = parent.isEmpty() ? entry.get("type").asInt() == 1
                        : prefix != null && code.startsWith(prefix) && !code.equals(parent)
                        && (prefix.length() == 4 || code.endsWith("00"));
                if (!child) continue;
            } else if (name.equals("picturedesc") && q.containsKey("status")
                    && entry.get("status").asInt() != intParam(q, "status", 0)) {
                continue;
            }
            out.add(entry);
        }
        return out;
    }

    private JsonNode dictEntry(String name, String code) {
        for (JsonNode entry : data.get("dict").get(name))
            if (entry.get(name.equals("area") ? "areacode" : "code").asText().equals(code)) return entry;
        throw new Fail(404, "未找到。", null);
    }

    private String label(String name, JsonNode code) {
        if (code == null || code.isNull()) return "";
        for (JsonNode entry : data.get("dict").get(name))
            if (entry.get("code").asText().equals(code.asText())) return entry.get("label").asText();
        return "";
    }

    private ObjectNode configExhDetect(Rec rec) {
        JsonNode config = data.get("config_exh_detect");
        int type = rec.basic.path("simple_detecttype").asInt(), stand = rec.basic.path("veh").path("emission_stand").asInt();
        for (JsonNode rule : config.get("limits")) {
            if (!contains(rule.get("simple_detecttype"), type) || rule.has("emission_stand") && !contains(rule.get("emission_stand"), stand))
                continue;
            return mapper.createObjectNode()
                    .put("is_exh_editable", contains(config.get("editable_companies"), rec.company) ? 1 : config.get("is_exh_editable").asInt())
                    .put("machine_type", rule.get("machine_type").asInt())
                    .put("absorption", rule.get("absorption").floatValue())
                    .put("rated_rpm_scope", config.get("rated_rpm_scope").asInt());
        }
        throw new Fail(400, "该检测类别没有烟度限值", null);
    }

    private static boolean contains(JsonNode list, int value) {
        for (JsonNode item : list) if (item.asInt() == value) return true;
        return false;
    }

    // ---------------------------------------------------------------- records

    private Rec rec(ObjectNode user, int id) {
        Rec rec = records.get(id);
        if (rec == null || rec.company != user.get("companyid").asInt()) throw new Fail(404, "未找到。", null);
        return rec;
    }

    private Rec edited(Rec rec) {
        if (rec.basic.get("status").asInt() > CONFIRM) throw new Fail(400, "检测已完成，不能修改。", null);
        return rec;
    }

    /** Checks and stores what the app sent for a record; the server's own fields are kept. */
    private void storeBasic(Rec rec, ObjectNode body) {
        JsonNode type = body.get("simple_detecttype");
        if (label("simple_detecttype", type).isEmpty()) throw invalid("simple_detecttype", "“" + text(body, "simple_detecttype") + "” 不是合法的选项。");
        ObjectNode veh = body.path("veh") instanceof ObjectNode ? (ObjectNode) body.get("veh") : body.putObject("veh");
        String plate = text(veh, "platenumber").trim().toUpperCase();
        if (plate.isEmpty()) throw invalid("veh.platenumber", "该字段不能为空。");
        boolean machine = type.asInt() % 10 == 3;
        if (!machine && label("platecolor", veh.get("platecolor")).isEmpty()) throw invalid("veh.platecolor", "请选择号牌颜色。");
        ObjectNode old = rec.basic;
        for (String own : Arrays.asList("id", "status", "create_date", "detect_date", "printer", "httpheader", "pics", "result_faopasmoke", "heavy"))
            body.remove(own);
        veh.remove("registerdate_str");
        veh.put("platenumber", plate);
        veh.put("platetype_str", label(machine ? "machine_type" : "platetype", veh.get("platetype")));
        veh.put("platecolor_str", label("platecolor", veh.get("platecolor")));
        veh.put("airin_str", label("airintaketype", veh.get("airin")));
        String vehicleKey = plate + "|" + veh.path("platetype").asInt() + "|" + veh.path("platecolor").asInt();
        if (!vehicles.containsKey(vehicleKey)) vehicles.put(vehicleKey, vehicles.size() + 1);
        veh.put("did", vehicles.get(vehicleKey));
        veh.put("createdate", old == null ? now() : text(old.get("veh"), "createdate"));
        body.put("id", rec.id);
        body.put("status", old == null ? DETECTING : old.get("status").asInt());
        body.put("create_date", old == null ? now() : old.get("create_date").asText());
        body.set("detect_date", old == null ? null : old.get("detect_date"));
        body.put("printer", BASE + "detect/print/" + rec.id);
        body.put("httpheader", IMG);
        body.put("simple_detecttype_str", label("simple_detecttype", type));
        rec.basic = body;
    }

    private ObjectNode createBasic(ObjectNode user, ObjectNode body) {
        Rec rec = new Rec();
        rec.id = records.isEmpty() ? 1 : records.lastKey() + 1;
        rec.company = user.get("companyid").asInt();
        rec.staff = user.get("userid").asInt();
        storeBasic(rec, body);
        records.put(rec.id, rec);
        return recordOut(rec);
    }

    private ObjectNode updateBasic(Rec rec, ObjectNode body) {
        storeBasic(edited(rec), body);
        // A heavy-vehicle check waiting for confirmation is finished by both signatures.
        if (rec.heavy != null && !text(body, "sign_driver").isEmpty() && !text(body, "sign_detect").isEmpty())
            finish(rec, now());
        return recordOut(rec);
    }

    private void finish(Rec rec, String date) {
        rec.basic.put("status", FINISHED);
        rec.basic.put("detect_date", date.isEmpty() ? now() : date);
    }

    private ObjectNode basicOut(Rec rec) {
        ObjectNode out = rec.basic.deepCopy();
        if (rec.heavy != null) out.set("heavy", heavyOut(rec));
        if (rec.result != null) out.set("result_faopasmoke", rec.result);
        out.set("pics", pictures(rec, 0));
        return out;
    }

    private ObjectNode recordOut(Rec rec) {
        ObjectNode b = rec.basic, veh = (ObjectNode) b.get("veh"), out = mapper.createObjectNode();
        JsonNode done = rec.result != null ? rec.result : rec.heavy;
        int times = 0;
        for (Rec other : records.headMap(rec.id, true).values())
            if (other.basic.get("veh").get("did").asInt() == veh.get("did").asInt()) times++;
        out.put("id", rec.id).set("detect_date", b.get("detect_date"));
        out.put("platenumber", text(veh, "platenumber")).put("status", b.get("status").asInt())
                .put("vehicletype", text(veh, "vehicletype")).put("detect_type", b.path("detect_type").asInt())
                .put("detect_times", times).put("starttime", text(done, "starttime")).put("endtime", text(done, "endtime"))
                .put("detectfun", b.path("detectfun").asInt()).put("platetype", veh.path("platetype").asInt())
                .put("platecolor", veh.path("platecolor").asInt()).put("vin", text(veh, "vin"))
                .put("seqno", b.get("create_date").asText().substring(0, 10).replace("-", "") + String.format("%06d", rec.id))
                .put("platetype_str", text(veh, "platetype_str"))
                .put("jcbz", b.get("simple_detecttype").asInt() % 10 == 3 ? "GB36886-2018" : "GB3847-2018")
                .put("fueltype_label", label("fuel_type", veh.get("fueltype")))
                .put("simple_detecttype_str", text(b, "simple_detecttype_str")).put("qualified", rec.qualified)
                .put("simple_detecttype", b.get("simple_detecttype").asInt()).put("owner", text(veh, "owner"))
                .put("create_date", b.get("create_date").asText());
        return out;
    }

    private ObjectNode records(ObjectNode user, Map<String, String> q) {
        int limit = Math.min(intParam(q, "limit", 10), 100), offset = Math.max(intParam(q, "offset", 0), 0);
        int platetype = intParam(q, "veh__platetype", -1), platecolor = intParam(q, "veh__platecolor", -1);
        int type = intParam(q, "simple_detecttype", -1), status = intParam(q, "status", 0);
        String[] terms = q.getOrDefault("search", "").toUpperCase().trim().split("[,\\s]+");
        List<Rec> found = new ArrayList<>();
        for (Rec rec : records.descendingMap().values()) {
            JsonNode veh = rec.basic.get("veh");
            if (rec.company != user.get("companyid").asInt()
                    || platetype >= 0 && veh.path("platetype").asInt() != platetype
                    || platecolor >= 0 && veh.path("platecolor").asInt() != platecolor
                    || type >= 0 && rec.basic.get("simple_detecttype").asInt() != type
                    || status > 0 && rec.basic.get("status").asInt() != status) continue;
            boolean match = true;
            for (String term : terms)
                match &= text(veh, "platenumber").toUpperCase().contains(term) || text(veh, "vin").toUpperCase().contains(term);
            if (match) found.add(rec);
        }
        ObjectNode page = mapper.createObjectNode().put("count", found.size());
        page.put("next", offset + limit < found.size() ? pageUrl(q, limit, offset + limit) : null);
        page.put("previous", offset > 0 ? pageUrl(q, limit, Math.max(offset - limit, 0)) : null);
        ArrayNode results = page.putArray("results");
        for (Rec rec : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size())))
            results.add(recordOut(rec));
        return page;
    }

    private static String pageUrl(Map<String, String> q, int limit, int offset) {
        StringBuilder url = new StringBuilder(BASE + "detect/records?limit=" + limit);
        if (offset > 0) url.append("&offset=").append(offset);
        for (Map.Entry<String, String> e : q.entrySet())
            if (!e.getKey().equals("limit") && !e.getKey().equals("offset"))
                url.append('&').append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        return url.toString();
    }

    /** Vehicles of the stored records (newest record first, one entry per vehicle). */
    private ArrayNode vehicles(Map<String, String> q) {
        String plate = q.getOrDefault("platenumber", "").trim(), vin = q.getOrDefault("vin", "").trim();
        if (plate.isEmpty() && vin.isEmpty()) throw invalid("platenumber", "请输入车牌号或车架号。");
        int platetype = intParam(q, "platetype", 0), platecolor = intParam(q, "platecolor", 0), fueltype = intParam(q, "fueltype", 0);
        ArrayNode out = mapper.createArrayNode();
        List<Integer> seen = new ArrayList<>();
        for (Rec rec : records.descendingMap().values()) {
            JsonNode veh = rec.basic.get("veh");
            boolean plateMatch = plate.isEmpty() || plate.equalsIgnoreCase(text(veh, "platenumber"))
                    || plate.equalsIgnoreCase(text(veh, "vin")) || plate.equalsIgnoreCase(text(veh, "engineno"));
            if (!plateMatch || !vin.isEmpty() && !vin.equalsIgnoreCase(text(veh, "vin"))
                    || platetype != 0 && veh.path("platetype").asInt() != platetype
                    || platecolor != 0 && veh.path("platecolor").asInt() != platecolor
                    || fueltype != 0 && veh.path("fueltype").asInt() != fueltype
                    || seen.contains(veh.get("did").asInt())) continue;
            seen.add(veh.get("did").asInt());
            out.add(veh);
        }
        return out;
    }

    // ---------------------------------------------------------------- pictures, results, orders

    private ArrayNode pictures(Rec rec, int typecode) {
        ArrayNode out = mapper.createArrayNode();
        for (ObjectNode pic : rec.pics.values())
            if (typecode == 0 || pic.path("picturetypecode").asInt() == typecode) out.add(pic);
        return out;
    }

    private ObjectNode picture(Rec rec, int pictureid) {
        ObjectNode pic = rec.pics.get(pictureid);
        if (pic == null) throw new Fail(404, "未找到。", null);
        return pic;
    }

    private ObjectNode savePicture(ObjectNode user, Rec rec, int pictureid, ObjectNode body) {
        ObjectNode pic = pictureid == 0 ? mapper.createObjectNode() : picture(rec, pictureid);
        if (text(body, "pictureurl").isEmpty()) throw invalid("pictureurl", "该字段不能为空。");
        body.put("pictureid", pictureid == 0 ? ++pictureId : pictureid).put("did", rec.id)
                .put("operatorid", user.get("userid").asInt()).put("updatedate", now())
                .put("createdate", pictureid == 0 ? now() : text(pic, "createdate"));
        rec.pics.put(body.get("pictureid").asInt(), body);
        return body;
    }

    private ObjectNode saveResult(ObjectNode user, Rec rec, ObjectNode body) {
        edited(rec);
        int con = body.path("con").asInt();
        if (con != 1 && con != 2) throw invalid("con", "“" + con + "” 不是合法的选项。");
        for (String reading : Arrays.asList("vopa1", "vopa2", "vopa3"))
            if (body.path(reading).asDouble() < 0) throw invalid(reading, "请确保该值大于或者等于 0。");
        body.put("did", rec.id);
        if (body.path("staff").asInt() == 0) body.put("staff", user.get("userid").asInt());
        rec.result = body;
        rec.qualified = con;
        if (!text(body, "detect_device").isEmpty()) rec.basic.put("detect_device", body.get("detect_device").asText());
        if (!text(body, "detect_address").isEmpty()) rec.basic.put("detect_address", body.get("detect_address").asText());
        finish(rec, text(body, "endtime"));
        return recordOut(rec);
    }

    private ObjectNode saveHeavy(ObjectNode user, ObjectNode body, int did) {
        Rec rec = records.get(did == 0 ? body.path("did").asInt() : did);
        if (rec == null || rec.company != user.get("companyid").asInt()) throw invalid("did", "检测记录不存在。");
        edited(rec);
        int check = body.path("aftertreatment_check").asInt();
        if (check != 1 && check != 2) throw invalid("aftertreatment_check", "请选择查验结论。");
        body.remove("pics");
        body.put("did", rec.id);
        if (body.path("staff").asInt() == 0) body.put("staff", user.get("userid").asInt());
        rec.heavy = body;
        rec.qualified = check;
        rec.basic.put("status", CONFIRM);
        if (!text(body, "detect_address").isEmpty()) rec.basic.put("detect_address", body.get("detect_address").asText());
        return heavyOut(rec);
    }

    private ObjectNode heavyOut(Rec rec) {
        ObjectNode out = rec.heavy.deepCopy();
        out.set("pics", pictures(rec, PIC_HEAVY));
        return out;
    }

    private ObjectNode savePunish(ObjectNode user, ObjectNode body) {
        Rec rec = records.get(body.path("did").asInt());
        if (rec == null || rec.company != user.get("companyid").asInt()) throw invalid("did", "检测记录不存在。");
        if (rec.basic.get("status").asInt() != FINISHED || rec.qualified != 2) throw new Fail(400, "只有检测不合格的记录才能处罚。", null);
        if (text(body, "department").trim().isEmpty()) throw invalid("department", "该字段不能为空。");
        BigDecimal amount;
        try {
            amount = new BigDecimal(text(body, "amount"));
        } catch (NumberFormatException e) {
            throw invalid("amount", "请填写合法的数字。");
        }
        if (amount.signum() < 0) throw invalid("amount", "请确保该值大于或者等于 0。");
        if (amount.signum() == 0 && text(body, "exempt_reason").trim().isEmpty()) throw invalid("exempt_reason", "免于处罚时须填写理由。");
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setLenient(false);
            format.parse(text(body, "punish_time"));
        } catch (ParseException e) {
            throw invalid("punish_time", "日期时间格式错误，请使用 yyyy-MM-dd HH:mm:ss。");
        }
        body.remove("pics");
        body.put("did", rec.id).put("httpheader", IMG);
        rec.punish = body;
        return punishOut(rec);
    }

    private ObjectNode punishOut(Rec rec) {
        if (rec.punish == null) throw new Fail(404, "未找到。", null);
        ObjectNode out = rec.punish.deepCopy();
        out.set("pics", pictures(rec, PIC_PUNISH));
        return out;
    }

    // ---------------------------------------------------------------- files, version, pages

    private ObjectNode upload(HttpExchange ex) throws IOException {
        // Failures here reach the app through handleWeb as {code, message}, whereas Qiniu's upload
        // service sends its errors as {"error": text}.
        if (!ex.getRequestMethod().equals("POST")) throw new Fail(405, "method not allowed", null);
        Map<String, byte[]> parts = multipart(ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] token = parts.get("token"), file = parts.get("file"), key = parts.get("key");
        // A token passes only if this instance issued it since the last reset or revokeTokens;
        // real Qiniu keeps no such list and instead checks the token's signature and its
        // put-policy deadline.
        if (token == null || !tokens.contains(new String(token, StandardCharsets.UTF_8))) throw new Fail(401, "bad token", null);
        if (file == null) throw new Fail(400, "file is required", null);
        String hash;
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(file), etag = new byte[21];
            etag[0] = 0x16;
            System.arraycopy(sha1, 0, etag, 1, 20);
            hash = Base64.getUrlEncoder().encodeToString(etag);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String name = key == null ? hash : new String(key, StandardCharsets.UTF_8);
        // An existing key is overwritten without complaint, whereas Qiniu, under an insert-only
        // token, refuses a key that already holds different content with status 614.
        files.put(name, file);
        return mapper.createObjectNode().put("key", name).put("hash", hash);
    }

    /** The named parts of a multipart/form-data body. */
    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) return parts;
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2, headersEnd = indexOf(body, blank, start);
            if (headersEnd < 0) break;
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(new String(body, start, headersEnd - start, StandardCharsets.UTF_8));
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private byte[] file(String key) {
        byte[] file = files.get(key);
        if (file == null) throw new Fail(404, "未找到。", null);
        return file;
    }

    private synchronized Object apkFile(String name) {
        if (name.equals("version.json")) return version;
        if (apk == null || !name.equals(version.get("file_name").asText())) throw new Fail(404, "未找到。", null);
        return apk;
    }

    /** A plain grey PNG shown as the sample of a picture description. */
    private static byte[] samplePicture() {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, 0x9E9E9E);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, List<String[]> rows) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(title)).append("</title></head><body><h3>").append(esc(title)).append("</h3><table border=\"1\">");
        for (String[] row : rows) html.append("<tr><th>").append(esc(row[0])).append("</th><td>").append(esc(row[1])).append("</td></tr>");
        return html.append("</table></body></html>").toString();
    }

    private synchronized Html print(int id) {
        Rec rec = records.get(id);
        if (rec == null) throw new Fail(404, "未找到。", null);
        JsonNode b = rec.basic, veh = b.get("veh"), r = rec.result;
        boolean machine = b.get("simple_detecttype").asInt() % 10 == 3;
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{machine ? "机械编号" : "车牌号", text(veh, "platenumber")});
        rows.add(new String[]{machine ? "机械类型" : "车牌颜色", text(veh, machine ? "platetype_str" : "platecolor_str")});
        rows.add(new String[]{"所有人", text(veh, "owner")});
        rows.add(new String[]{"VIN", text(veh, "vin")});
        if (r != null) {
            for (int i = 1; i <= 3; i++) rows.add(new String[]{"第" + i + "次测量值", String.format("%.2f 1/m", r.path("vopa" + i).asDouble())});
            rows.add(new String[]{"平均测量值", String.format("%.2f 1/m", r.path("avopa").asDouble())});
            rows.add(new String[]{"法规限值", String.format("%.2f 1/m", r.path("lopa").asDouble())});
        }
        rows.add(new String[]{"判定结果", rec.qualified == 1 ? "合格" : rec.qualified == 2 ? "不合格" : "未检测"});
        rows.add(new String[]{"检测日期", text(b, "detect_date")});
        rows.add(new String[]{"抽检设备", text(b, "detect_device")});
        rows.add(new String[]{"抽检地点", text(b, "detect_address")});
        rows.add(new String[]{"法规依据", machine ? "GB36886-2018" : "GB3847-2018"});
        return new Html(page(machine ? "非道路移动机械检测报告单" : "柴油车自由加速检测报告单", rows));
    }

    private synchronized Html statistic(int userid) {
        ObjectNode user = null;
        for (ObjectNode u : users.values()) if (u.get("userid").asInt() == userid) user = u;
        if (user == null) throw new Fail(404, "未找到。", null);
        int company = user.get("companyid").asInt(), all = 0, mine = 0, passed = 0, failed = 0;
        Map<String, Integer> byStatus = new LinkedHashMap<>(), byType = new LinkedHashMap<>();
        for (Rec rec : records.values()) {
            if (rec.company != company) continue;
            all++;
            if (rec.staff == userid) mine++;
            if (rec.basic.get("status").asInt() == FINISHED && rec.qualified == 1) passed++;
            if (rec.basic.get("status").asInt() == FINISHED && rec.qualified == 2) failed++;
            byStatus.merge(label("detect_status", rec.basic.get("status")), 1, Integer::sum);
            byType.merge(text(rec.basic, "simple_detecttype_str"), 1, Integer::sum);
        }
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"检测记录总数", String.valueOf(all)});
        rows.add(new String[]{"本人检测", String.valueOf(mine)});
        rows.add(new String[]{"合格", String.valueOf(passed)});
        rows.add(new String[]{"不合格", String.valueOf(failed)});
        byStatus.forEach((name, count) -> rows.add(new String[]{name, String.valueOf(count)}));
        byType.forEach((name, count) -> rows.add(new String[]{name, String.valueOf(count)}));
        return new Html(page(companies.get(company).get("shortname").asText() + " 检测统计", rows));
    }
}
