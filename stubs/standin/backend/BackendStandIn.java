// Stand-in for the app's REST backend, written for this project, in memory.
// A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver + org.json). Every reply is computed
// from what it stored: accounts, SMS codes, sessions, login challenges. Nothing survives stop().
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's REST backend: origin root (/ping, /api/v1/public/bootstrap/domain-pool), uploads
 * (/uploads/..., presigned PUT then GET) and the accounts, settings, user search, report and
 * notice endpoints under /api/v1/chat. Replies use the envelope
 * {"code":0,"message":"ok","data":{...}}; refusals carry a non-zero code and a message
 * (business errors: HTTP 400 with code 400xx; bad, expired or missing Bearer token: HTTP 401 with
 * code 401). Tests drive it through the public methods below.
 */
public final class BackendStandIn {
    public static final String API_PREFIX = "/api/v1/chat";
    /** The sdk_app_id every session reply carries. */
    public static final int SDK_APP_ID = Accounts.SDK_APP_ID;

    private static final Pattern CHALLENGE = Pattern.compile("/login-challenges/(\\d{1,18})(?:/(verify-sms|exchange|approve|deny))?");
    private static final Set<String> KNOWN = Set.of(
            "/sms/send", "/register", "/login", "/auth/refresh", "/password/reset", "/profile", "/login-challenges/pending",
            "/users/search", "/users/search-exact", "/reports", "/profile/update", "/password/update", "/account/delete",
            "/devices", "/devices/revoke", "/security/settings", "/realname/status", "/realname/verify",
            "/upload/avatar/presign", "/notices/anti-fraud");

    private final Accounts accounts = new Accounts();
    private final Community community = new Community(accounts);
    private final HttpServer server;
    private final ExecutorService pool;
    private final int port;
    private volatile boolean logRequests = true;

    private BackendStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
        System.out.println("[backend] listening on " + origin());
    }

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving. */
    public static BackendStandIn start(int port) {
        try {
            return new BackendStandIn(port);
        } catch (IOException e) {
            throw new UncheckedIOException("backend stand-in cannot bind 127.0.0.1:" + port, e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        System.out.println("[backend] stopped " + origin());
    }

    public int port() { return port; }

    /** "http://127.0.0.1:PORT", the value for appConfig.json's domainPool.apiOrigins. */
    public String origin() { return "http://127.0.0.1:" + port; }

    // ---- test and start-command API ----------------------------------------------------------

    /** The last SMS code "sent" to this phone, any scene (what the log line shows); null if none. */
    public String lastSmsCode(String phone) { return accounts.lastSmsCode(phone, null); }

    /** The last code for one scene: "default" (plain /sms/send) or "device_verify". */
    public String lastSmsCode(String phone, String scene) { return accounts.lastSmsCode(phone, scene); }

    /** The IM user id of the account registered with this phone, or null. */
    public String registeredUserId(String phone) { return accounts.userIdOf(phone); }

    /** Creates an account without SMS (seeding); deviceId, if non-blank, becomes a trusted device. Returns the user id. */
    public String createAccount(String phone, String nickname, String password, String deviceId) {
        try {
            return accounts.createAccount(phone, nickname, password, deviceId);
        } catch (Accounts.Fail f) {
            throw new IllegalArgumentException(f.getMessage(), f);
        }
    }

    /** Accounts with this flag answer a correct login with require_totp_verify:true. */
    public void setTotpRequired(String phone, boolean required) { accounts.setTotp(phone, required); }

    /** Lifetime of access tokens issued from now on (default 2 h). */
    public void setAccessTokenLifetime(Duration lifetime) { accounts.setAccessTtl(lifetime.toMillis()); }

    /** Makes one access token expired now; its refresh token stays usable. False if unknown. */
    public boolean expireAccessToken(String token) { return accounts.expireToken(token); }

    /** Makes every access token of the user expired now (refresh still works). Returns how many. */
    public int expireAccessTokens(String userId) { return accounts.expireTokensOf(userId); }

    /** Ends every session of the user: access and refresh tokens stop working. Returns sessions ended. */
    public int revokeAllTokens(String userId) { return accounts.endSessionsOf(userId); }

    /** Moves the stand-in's clock forward (SMS codes, challenges and tokens expire by it). */
    public void advanceTime(Duration by) { accounts.advance(by.toMillis()); }

    /** Ids of the account's pending login challenges, oldest first. */
    public List<Long> pendingChallengeIds(String phone) { return accounts.pendingChallengeIds(phone); }

    /** Approves or denies a pending challenge as the account's other, trusted device would. */
    public void decideChallenge(long challengeId, boolean approve, boolean trustDevice) {
        try {
            accounts.decideAsOwner(challengeId, approve, trustDevice);
        } catch (Accounts.Fail f) {
            throw new IllegalStateException(f.getMessage(), f);
        }
    }

    /** pending / approved / denied / expired / consumed, or null for an unknown id. */
    public String challengeStatus(long challengeId) { return accounts.challengeStatusOf(challengeId); }

    public boolean isTrustedDevice(String phone, String deviceId) { return accounts.isTrusted(phone, deviceId); }

    /** True if sig is a live user_sig this stand-in issued for userId. */
    public boolean isValidUserSig(String userId, String sig) { return accounts.userSigValid(userId, sig); }

    /** The reports users filed, oldest first: target_id, target_type, target_name, category, description, reporter_id. */
    public List<JSONObject> reports() { return community.reports(); }

    /** What GET /notices/anti-fraud answers from now on. */
    public void setAntiFraudNotice(boolean enabled, String content, int countdownSec) {
        community.setAntiFraudNotice(enabled, content, countdownSec);
    }

    /** One log line per request (default on). SMS codes are logged either way. */
    public void setRequestLogging(boolean on) { logRequests = on; }

    // ---- HTTP --------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/uploads/")) {
            upload(ex, method, path.substring("/uploads/".length()));
            return;
        }
        int status = 200;
        JSONObject reply;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            JSONObject body = parseBody(raw);
            JSONObject data = route(method, path, query(ex.getRequestURI().getRawQuery()), body,
                    ex.getRequestHeaders().getFirst("Authorization"));
            reply = Accounts.obj("code", 0, "message", "ok", "data", data);
        } catch (Accounts.Fail f) {
            status = f.http;
            reply = Accounts.obj("code", f.code, "message", f.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = Accounts.obj("code", 500, "message", "服务器内部错误: " + e);
            e.printStackTrace();
        }
        if (logRequests) {
            System.out.println("[backend] " + method + " " + path + " -> " + status
                    + (status == 200 ? "" : " " + reply.optInt("code") + " " + reply.optString("message")));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        ex.close();
    }

    /** PUT stores the bytes of a presigned key (200, else 403); GET serves them (200, else 404). */
    private void upload(HttpExchange ex, String method, String key) throws IOException {
        byte[] out = new byte[0];
        int status;
        if ("PUT".equals(method)) {
            status = community.storeUpload(key, ex.getRequestBody().readAllBytes()) ? 200 : 403;
        } else {
            byte[] stored = "GET".equals(method) ? community.upload(key) : null;
            status = stored == null ? 404 : 200;
            if (stored != null) out = stored;
        }
        if (logRequests) System.out.println("[backend] " + method + " /uploads/" + key + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        ex.close();
    }

    private JSONObject route(String method, String path, Map<String, String> query, JSONObject body, String auth) {
        if (path.equals("/ping")) {
            allow(method, "GET");
            return Accounts.obj("pong", true, "time", Accounts.iso(accounts.now()));
        }
        if (path.equals("/api/v1/public/bootstrap/domain-pool")) {
            allow(method, "GET");
            JSONArray origins = new JSONArray().put(origin());
            return Accounts.obj("api_origins", origins, "config_origins", new JSONArray().put(origin()));
        }
        if (!path.startsWith(API_PREFIX + "/")) throw notFound(method, path);
        String p = path.substring(API_PREFIX.length());
        switch (method + " " + p) {
            case "POST /sms/send": return accounts.sendSms(body);
            case "POST /register": return accounts.register(body);
            case "POST /login": return accounts.login(body);
            case "POST /auth/refresh": return accounts.refresh(body);
            case "POST /password/reset": return accounts.resetPassword(body);
            case "GET /profile": return accounts.profile(auth);
            case "GET /login-challenges/pending": return accounts.pendingChallenges(auth);
            case "POST /users/search": return community.search(auth, body.optString("keyword"), true);
            case "GET /users/search": return community.search(auth, query.get("q"), true);
            case "POST /users/search-exact": return community.search(auth, body.optString("keyword"), false);
            case "GET /users/search-exact": return community.search(auth, query.get("q"), false);
            case "POST /reports": return community.report(auth, body);
            case "POST /profile/update": return accounts.updateProfile(auth, body);
            case "POST /password/update": return accounts.updatePassword(auth, body);
            case "POST /account/delete": return accounts.deleteAccount(auth);
            case "GET /devices": return accounts.devices(auth, query.get("current_device_id"));
            case "POST /devices/revoke": return accounts.revokeDevice(auth, body);
            case "GET /security/settings": return accounts.securitySettings(auth);
            case "PUT /security/settings": return accounts.updateSecuritySettings(auth, body);
            case "GET /realname/status": return accounts.realnameStatus(auth);
            case "POST /realname/verify": return accounts.verifyRealname(auth, body);
            case "POST /upload/avatar/presign":
                return community.presignAvatar(auth, origin(), body.optString("type"), body.optString("user_id"), body.optString("group_id"));
            case "GET /upload/avatar/presign":
                return community.presignAvatar(auth, origin(), query.get("type"), query.get("user_id"), query.get("group_id"));
            case "GET /notices/anti-fraud": return community.antiFraudNotice(auth);
            default: break;
        }
        if (KNOWN.contains(p)) throw new Accounts.Fail(405, 405, "不支持的请求方法: " + method);
        Matcher m = CHALLENGE.matcher(p);
        if (m.matches()) {
            long id = Long.parseLong(m.group(1));
            String action = m.group(2);
            if (action == null) {
                allow(method, "GET");
                return accounts.challengeStatus(id, query.get("pre_auth_token"));
            }
            allow(method, "POST");
            switch (action) {
                case "verify-sms": return accounts.verifyChallengeSms(id, body);
                case "exchange": return accounts.exchangeChallenge(id, body);
                default: return accounts.decideChallenge(auth, id, body, "approve".equals(action));
            }
        }
        throw notFound(method, path);
    }

    private static void allow(String method, String expected) {
        if (!expected.equals(method)) throw new Accounts.Fail(405, 405, "不支持的请求方法: " + method);
    }

    private static Accounts.Fail notFound(String method, String path) {
        return new Accounts.Fail(404, 404, "接口不存在: " + method + " " + path);
    }

    private static JSONObject parseBody(byte[] raw) {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw Accounts.Fail.bad(40000, "请求体不是有效的 JSON 对象");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }
}
