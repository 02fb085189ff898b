// Stand-in for the app's REST backend, written for this project, in memory: the accounts part.
package standin.backend;

import com.tencent.imsdk.v2.V2TIMStandInCloud;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accounts, SMS codes, sessions (access + refresh tokens) and login challenges, all in memory.
 * Every method that touches state is synchronized on this object. Replies are JSON "data" objects;
 * refusals are thrown as {@link Fail}.
 */
final class Accounts {
    static final int SDK_APP_ID = 1400700001;
    static final String SCENE_DEFAULT = "default";
    static final String SCENE_DEVICE = "device_verify";
    private static final long MINUTE = 60_000L;
    private static final long SMS_TTL_MS = 5 * MINUTE;
    private static final int SMS_MAX_TRIES = 5;
    private static final long CHALLENGE_TTL_MS = 10 * MINUTE;
    private static final long USER_SIG_TTL_MS = 7 * 24 * 60 * MINUTE;
    private static final long REFRESH_TTL_MS = 30L * 24 * 60 * MINUTE;
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).withZone(ZoneOffset.ofHours(8));
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** A refusal: HTTP status, envelope code, message. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int http;
        final int code;

        Fail(int http, int code, String message) {
            super(message);
            this.http = http;
            this.code = code;
        }

        static Fail bad(int code, String message) { return new Fail(400, code, message); }

        static Fail unauthorized(String message) { return new Fail(401, 401, message); }
    }

    static final class Account {
        final String userId, phone, inviteCode;
        final long createdAt;
        String chuanluId, nickname, salt, passwordHash, avatarUrl = "", selfSignature = "", invitedBy = "";
        String realName = "", idNumber = "";
        int allowType = 1;
        boolean totp, loginVerification = true, remoteLoginAlert = true;
        final Map<String, Device> trusted = new LinkedHashMap<>();

        Account(String userId, String phone, String chuanluId, String inviteCode, long createdAt) {
            this.userId = userId;
            this.phone = phone;
            this.chuanluId = chuanluId;
            this.inviteCode = inviteCode;
            this.createdAt = createdAt;
        }
    }

    static final class Device {
        final String id;
        String name, platform;
        long trustedAt;

        Device(String id, String name, String platform) {
            this.id = id;
            this.name = name;
            this.platform = platform;
        }
    }

    private static final class Sms {
        final String code, deviceId;
        final long expiresAt;
        int wrongTries;

        Sms(String code, String deviceId, long expiresAt) {
            this.code = code;
            this.deviceId = deviceId;
            this.expiresAt = expiresAt;
        }
    }

    /** One logged-in device of one account: a refresh token and the access tokens issued from it. */
    static final class Session {
        final String userId, deviceId;
        final long createdAt;
        String deviceName, platform, refreshToken;
        long refreshExpiresAt, lastSeenAt;

        Session(String userId, Device device, long now) {
            this.userId = userId;
            this.deviceId = device.id;
            this.deviceName = device.name;
            this.platform = device.platform;
            this.createdAt = now;
            this.lastSeenAt = now;
        }
    }

    static final class Token {
        final Session session;
        long expiresAt;

        Token(Session session, long expiresAt) {
            this.session = session;
            this.expiresAt = expiresAt;
        }
    }

    static final class Challenge {
        final long id, createdAt, expiresAt;
        final String userId, preAuthToken, shortCode;
        final Device device;
        String status = "pending";
        boolean trustOnExchange;

        Challenge(long id, String userId, Device device, String preAuthToken, String shortCode, long now) {
            this.id = id;
            this.userId = userId;
            this.device = device;
            this.preAuthToken = preAuthToken;
            this.shortCode = shortCode;
            this.createdAt = now;
            this.expiresAt = now + CHALLENGE_TTL_MS;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[32];
    private final Map<String, Account> byPhone = new HashMap<>();
    private final Map<String, Account> byUserId = new HashMap<>();
    private final Map<String, Sms> sms = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Session> byRefresh = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<Long, Challenge> challenges = new LinkedHashMap<>();
    private long userSeq = 10000;
    private long challengeSeq = 1000;
    private long accessTtlMs = 2 * 60 * MINUTE;
    private long clockOffsetMs;

    Accounts() {
        random.nextBytes(secret);
    }

    // ---- clock and settings ------------------------------------------------------------------

    synchronized long now() { return System.currentTimeMillis() + clockOffsetMs; }

    synchronized void advance(long ms) { clockOffsetMs += ms; }

    synchronized void setAccessTtl(long ms) {
        if (ms <= 0) throw new IllegalArgumentException("lifetime must be positive");
        accessTtlMs = ms;
    }

    static String iso(long epochMs) { return ISO.format(Instant.ofEpochMilli(epochMs)); }

    // ---- SMS ---------------------------------------------------------------------------------

    /** POST /sms/send {phone[, scene, device_id]}. */
    synchronized JSONObject sendSms(JSONObject body) {
        String phone = phone(body);
        String scene = body.optString("scene").trim();
        if (scene.isEmpty()) scene = SCENE_DEFAULT;
        String deviceId = body.optString("device_id").trim();
        if (SCENE_DEVICE.equals(scene)) {
            if (!byPhone.containsKey(phone)) throw Fail.bad(40008, "该手机号未注册");
            if (deviceId.isEmpty()) throw Fail.bad(40000, "缺少 device_id");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        sms.put(phone + "|" + scene, new Sms(code, deviceId, now() + SMS_TTL_MS));
        lastCodes.put(phone, code);
        lastCodes.put(phone + "|" + scene, code);
        System.out.println("[backend] sms to " + phone + ": " + code
                + (SCENE_DEFAULT.equals(scene) ? "" : " (" + scene + ")"));
        return obj("scene", scene, "expires_in", SMS_TTL_MS / 1000);
    }

    synchronized String lastSmsCode(String phone, String scene) {
        String p = phone == null ? "" : phone.trim();
        return lastCodes.get(scene == null ? p : p + "|" + scene);
    }

    /** Checks and consumes a code; deviceId, when given, must be the one the code was sent for. */
    private void useCode(String phone, String scene, String code, String deviceId) {
        String c = code == null ? "" : code.trim();
        if (c.isEmpty()) throw Fail.bad(40004, "请输入短信验证码");
        String key = phone + "|" + scene;
        Sms s = sms.get(key);
        if (s == null || now() > s.expiresAt) {
            sms.remove(key);
            throw Fail.bad(40005, "验证码错误或已过期");
        }
        if (!MessageDigest.isEqual(s.code.getBytes(StandardCharsets.UTF_8), c.getBytes(StandardCharsets.UTF_8))) {
            if (++s.wrongTries >= SMS_MAX_TRIES) sms.remove(key);
            throw Fail.bad(40005, "验证码错误或已过期");
        }
        if (deviceId != null && !s.deviceId.isEmpty() && !s.deviceId.equals(deviceId)) {
            throw Fail.bad(40005, "验证码与当前设备不匹配，请重新获取");
        }
        sms.remove(key);
    }

    // ---- register / login / refresh / reset --------------------------------------------------

    /** POST /register. */
    synchronized JSONObject register(JSONObject body) {
        String phone = phone(body);
        String nickname = body.optString("nickname").trim();
        if (nickname.isEmpty()) throw Fail.bad(40002, "请填写昵称");
        if (nickname.length() > 32) throw Fail.bad(40002, "昵称不能超过32个字符");
        String password = body.optString("password");
        if (password.length() < 6) throw Fail.bad(40003, "密码长度不能少于6位");
        String type = body.optString("register_type").trim();
        if (!type.isEmpty() && !"phone_sms".equals(type)) throw Fail.bad(40000, "不支持的注册方式: " + type);
        Device device = device(body);
        if (byPhone.containsKey(phone)) throw Fail.bad(40006, "该手机号已注册，请直接登录");
        Account inviter = null;
        String invite = body.optString("invite_code").trim();
        if (!invite.isEmpty()) {
            inviter = byInviteCode(invite);
            if (inviter == null) throw Fail.bad(40012, "邀请码无效");
        }
        useCode(phone, SCENE_DEFAULT, body.optString("code"), null);
        Account a = create(phone, nickname, password);
        if (inviter != null) a.invitedBy = inviter.userId;
        trust(a, device);
        return issueSession(a, device);
    }

    /** Used by the public test API: an account made without SMS. */
    synchronized String createAccount(String phone, String nickname, String password, String deviceId) {
        String p = phone(obj("phone", phone == null ? "" : phone));
        if (byPhone.containsKey(p)) throw Fail.bad(40006, "该手机号已注册，请直接登录");
        if (password == null || password.length() < 6) throw Fail.bad(40003, "密码长度不能少于6位");
        String nick = nickname == null || nickname.trim().isEmpty() ? "用户" + p.substring(7) : nickname.trim();
        Account a = create(p, nick, password);
        if (deviceId != null && !deviceId.trim().isEmpty()) {
            trust(a, new Device(deviceId.trim(), "stand-in device", "android"));
        }
        return a.userId;
    }

    private Account create(String phone, String nickname, String password) {
        String userId = "u" + (++userSeq);
        String chuanluId = uniqueDigits(userId);
        String inviteCode = uniqueInviteCode(userId);
        Account a = new Account(userId, phone, chuanluId, inviteCode, now());
        a.nickname = nickname;
        setPassword(a, password);
        byPhone.put(phone, a);
        byUserId.put(userId, a);
        // The backend imports each new account into the IM service, the nickname as its IM profile's.
        V2TIMStandInCloud.setProfile(userId, nickname, null);
        return a;
    }

    /** POST /login with {phone, password} or {phone, code}, plus the device fields. */
    synchronized JSONObject login(JSONObject body) {
        String phone = phone(body);
        Device device = device(body);
        Account a = byPhone.get(phone);
        if (body.has("password")) {
            if (a == null || !passwordMatches(a, body.optString("password"))) {
                throw Fail.bad(40007, "手机号或密码错误");
            }
        } else if (!body.optString("code").trim().isEmpty()) {
            if (a == null) throw Fail.bad(40008, "该手机号未注册");
            useCode(phone, SCENE_DEFAULT, body.optString("code"), null);
        } else {
            throw Fail.bad(40000, "请输入密码或验证码");
        }
        if (a.totp) {
            return obj("require_totp_verify", true, "user_id", a.userId);
        }
        if (a.loginVerification && !a.trusted.isEmpty() && !a.trusted.containsKey(device.id)) {
            return newChallenge(a, device);
        }
        if (a.trusted.isEmpty()) trust(a, device);
        Device known = a.trusted.get(device.id);
        if (known != null) {
            known.name = device.name;
            known.platform = device.platform;
        }
        return issueSession(a, device);
    }

    /** POST /auth/refresh {refresh_token, need_user_sig_refresh, device_id, ...}. */
    synchronized JSONObject refresh(JSONObject body) {
        String rt = body.optString("refresh_token").trim();
        Session s = rt.isEmpty() ? null : byRefresh.get(rt);
        if (s == null) throw Fail.unauthorized("登录已失效，请重新登录");
        Account a = byUserId.get(s.userId);
        if (a == null || now() > s.refreshExpiresAt) {
            endSession(s);
            throw Fail.unauthorized("登录已过期，请重新登录");
        }
        String deviceId = body.optString("device_id").trim();
        if (!deviceId.isEmpty() && !deviceId.equals(s.deviceId)) {
            throw Fail.unauthorized("登录凭证与设备不符，请重新登录");
        }
        if (!body.optString("device_name").trim().isEmpty()) s.deviceName = body.optString("device_name").trim();
        byRefresh.remove(rt);
        JSONObject out = sessionFields(a, s, rotate(s));
        if (!body.optBoolean("need_user_sig_refresh", true)) {
            out.remove("user_sig");
            out.remove("user_sig_expires_at");
        }
        return out;
    }

    /** POST /password/reset {phone, code, new_password}: also ends every session of the account. */
    synchronized JSONObject resetPassword(JSONObject body) {
        String phone = phone(body);
        Account a = byPhone.get(phone);
        if (a == null) throw Fail.bad(40008, "该手机号未注册");
        String password = body.optString("new_password");
        if (password.length() < 6) throw Fail.bad(40003, "密码长度不能少于6位");
        useCode(phone, SCENE_DEFAULT, body.optString("code"), null);
        setPassword(a, password);
        int ended = endSessionsOf(a.userId);
        return obj("sessions_revoked", ended);
    }

    /** GET /profile. */
    synchronized JSONObject profile(String authorization) {
        Account a = byUserId.get(authenticate(authorization).session.userId);
        return obj(
                "im_user_id", a.userId,
                "chuanlu_id", a.chuanluId,
                "wanan_id", a.chuanluId,
                "nickname", a.nickname,
                "avatar_url", a.avatarUrl,
                "self_signature", a.selfSignature,
                "invite_code", a.inviteCode,
                "can_bind_invite_code", a.invitedBy.isEmpty(),
                "allow_type", a.allowType,
                "phone", a.phone.substring(0, 3) + "****" + a.phone.substring(7));
    }

    /** POST /profile/update: any of nickname, avatar_url, self_signature, wanan_id, allow_type. */
    synchronized JSONObject updateProfile(String authorization, JSONObject body) {
        Account a = byUserId.get(authenticate(authorization).session.userId);
        String nickname = body.has("nickname") ? body.optString("nickname").trim() : null;
        if (nickname != null && (nickname.isEmpty() || nickname.length() > 32)) throw Fail.bad(40002, "昵称需为1-32个字符");
        String signalId = body.has("wanan_id") ? body.optString("wanan_id").trim().toLowerCase(Locale.ROOT) : null;
        if (signalId != null) {
            if (!signalId.matches("[a-z][a-z0-9_-]{5,19}")) throw Fail.bad(40013, "ID需为6-20位字母、数字、下划线或减号，并以字母开头");
            for (Account o : byUserId.values()) {
                if (o != a && o.chuanluId.equalsIgnoreCase(signalId)) throw Fail.bad(40014, "该ID已被占用");
            }
        }
        int allowType = body.optInt("allow_type", a.allowType);
        if (allowType < 0 || allowType > 2) throw Fail.bad(40000, "allow_type 取值无效");
        if (nickname != null) a.nickname = nickname;
        if (signalId != null) a.chuanluId = signalId;
        if (body.has("avatar_url")) a.avatarUrl = body.optString("avatar_url").trim();
        if (body.has("self_signature")) a.selfSignature = body.optString("self_signature");
        a.allowType = allowType;
        return profile(authorization);
    }

    /** POST /password/update {current_password, new_password}. */
    synchronized JSONObject updatePassword(String authorization, JSONObject body) {
        Account a = byUserId.get(authenticate(authorization).session.userId);
        if (!passwordMatches(a, body.optString("current_password"))) throw Fail.bad(40015, "原密码错误");
        String password = body.optString("new_password");
        if (password.length() < 6) throw Fail.bad(40003, "密码长度不能少于6位");
        setPassword(a, password);
        return obj("updated", true);
    }

    /** POST /account/delete: the account, its sessions and challenges are gone; its phone can register again. */
    synchronized JSONObject deleteAccount(String authorization) {
        Account a = byUserId.get(authenticate(authorization).session.userId);
        endSessionsOf(a.userId);
        challenges.values().removeIf(c -> c.userId.equals(a.userId));
        byUserId.remove(a.userId);
        byPhone.remove(a.phone);
        return obj("deleted", true);
    }

    /** GET /devices?current_device_id=: trusted devices and devices holding a session, newest first. */
    synchronized JSONObject devices(String authorization, String currentDeviceId) {
        Token t = authenticate(authorization);
        Account a = byUserId.get(t.session.userId);
        String current = currentDeviceId == null || currentDeviceId.trim().isEmpty() ? t.session.deviceId : currentDeviceId.trim();
        Map<String, JSONObject> items = new LinkedHashMap<>();
        for (Device d : a.trusted.values()) {
            items.put(d.id, obj("device_id", d.id, "device_name", d.name, "platform", d.platform, "trusted", true,
                    "online", false, "is_current", d.id.equals(current), "last_active_at", iso(d.trustedAt)));
        }
        for (Session s : byRefresh.values()) {
            if (!s.userId.equals(a.userId)) continue;
            JSONObject item = items.computeIfAbsent(s.deviceId, id -> obj("device_id", id, "device_name", s.deviceName,
                    "platform", s.platform, "trusted", false, "is_current", id.equals(current)));
            put(item, "online", true);
            put(item, "last_active_at", iso(s.lastSeenAt));
        }
        JSONArray out = new JSONArray();
        for (JSONObject item : items.values()) out.put(item);
        return obj("items", out);
    }

    /** POST /devices/revoke {device_id}: the device is no longer trusted and its sessions end. */
    synchronized JSONObject revokeDevice(String authorization, JSONObject body) {
        Account a = byUserId.get(authenticate(authorization).session.userId);
        String id = body.optString("device_id").trim();
        List<Session> ended = new ArrayList<>();
        for (Session s : byRefresh.values()) if (s.userId.equals(a.userId) && s.deviceId.equals(id)) ended.add(s);
        if (a.trusted.remove(id) == null && ended.isEmpty()) throw new Fail(404, 404, "设备不存在");
        for (Session s : ended) endSession(s);
        return obj("device_id", id, "revoked", true);
    }

    /** GET /security/settings. */
    synchronized JSONObject securitySettings(String authorization) {
        Account a = byUserId.get(authenticate(authorization).session.userId);
        return obj("remote_login_alert", a.remoteLoginAlert, "login_verification", a.loginVerification);
    }

    /** PUT /security/settings {remote_login_alert} or {login_verification[, device_id, ...]}: turning verification on trusts the device named. */
    synchronized JSONObject updateSecuritySettings(String authorization, JSONObject body) {
        Account a = byUserId.get(authenticate(authorization).session.userId);
        if (!body.has("remote_login_alert") && !body.has("login_verification")) throw Fail.bad(40000, "没有要修改的设置");
        if (body.has("remote_login_alert")) a.remoteLoginAlert = body.optBoolean("remote_login_alert");
        if (body.has("login_verification")) {
            a.loginVerification = body.optBoolean("login_verification");
            if (a.loginVerification && !body.optString("device_id").trim().isEmpty()) trust(a, device(body));
        }
        return securitySettings(authorization);
    }

    /** GET /realname/status. */
    synchronized JSONObject realnameStatus(String authorization) {
        Account a = byUserId.get(authenticate(authorization).session.userId);
        boolean verified = !a.idNumber.isEmpty();
        return obj("verified", verified,
                "real_name", verified ? "*" + a.realName.substring(1) : "",
                "id_number", verified ? a.idNumber.substring(0, 3) + "***********" + a.idNumber.substring(14) : "");
    }

    /** POST /realname/verify {real_name, id_number}: a Chinese name and an 18-digit id number whose check digit fits. */
    synchronized JSONObject verifyRealname(String authorization, JSONObject body) {
        Account a = byUserId.get(authenticate(authorization).session.userId);
        if (!a.idNumber.isEmpty()) throw Fail.bad(40016, "已完成实名认证");
        String name = body.optString("real_name").trim();
        String id = body.optString("id_number").trim().toUpperCase(Locale.ROOT);
        if (!name.matches("[\\u4e00-\\u9fa5·]{2,20}")) throw Fail.bad(40017, "请输入真实姓名");
        if (!id.matches("\\d{17}[\\dX]") || checkDigit(id) != id.charAt(17)) throw Fail.bad(40018, "身份证号码格式不正确");
        a.realName = name;
        a.idNumber = id;
        return obj("verified", true);
    }

    /** The GB 11643 check digit of the first 17 digits. */
    private static char checkDigit(String id) {
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(sum % 11);
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- login challenges --------------------------------------------------------------------

    private JSONObject newChallenge(Account a, Device device) {
        for (Challenge old : challenges.values()) {
            if (old.userId.equals(a.userId) && old.device.id.equals(device.id) && "pending".equals(old.status)) {
                old.status = "expired";
            }
        }
        long now = now();
        Challenge c = new Challenge(++challengeSeq, a.userId, device, "pa_" + randomToken(), shortCode(), now);
        challenges.put(c.id, c);
        System.out.println("[backend] login challenge " + c.id + " (" + c.shortCode + ") for " + a.phone
                + " from device " + device.id);
        return obj(
                "need_device_approval", true,
                "challenge_id", c.id,
                "pre_auth_token", c.preAuthToken,
                "challenge_short_code", c.shortCode,
                "expires_at", iso(c.expiresAt),
                "phone", a.phone.substring(0, 3) + "****" + a.phone.substring(7));
    }

    /** Looks a challenge up by id and pre-auth token, and marks it expired when its time is up. */
    private Challenge challenge(long id, String preAuthToken) {
        Challenge c = challenges.get(id);
        if (c == null) throw new Fail(404, 404, "验证不存在");
        String given = preAuthToken == null ? "" : preAuthToken.trim();
        if (!MessageDigest.isEqual(c.preAuthToken.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8))) {
            throw new Fail(403, 40301, "验证凭证无效，请重新登录");
        }
        return expireIfDue(c);
    }

    private Challenge expireIfDue(Challenge c) {
        if (("pending".equals(c.status) || "approved".equals(c.status)) && now() > c.expiresAt) c.status = "expired";
        return c;
    }

    private static Fail wrongState(Challenge c) {
        switch (c.status) {
            case "pending": return Fail.bad(40011, "尚未获得确认，请在已登录设备上确认或使用短信验证");
            case "approved": return Fail.bad(40011, "本次登录已确认");
            case "denied": return Fail.bad(40011, "本次登录已被拒绝");
            case "consumed": return Fail.bad(40011, "验证已使用，请重新登录");
            default: return Fail.bad(40011, "验证已过期，请重新登录");
        }
    }

    /** GET /login-challenges/{id}?pre_auth_token=. */
    synchronized JSONObject challengeStatus(long id, String preAuthToken) {
        Challenge c = challenge(id, preAuthToken);
        return obj(
                "challenge_id", c.id,
                "status", c.status,
                "challenge_short_code", c.shortCode,
                "expires_at", iso(c.expiresAt));
    }

    /** POST /login-challenges/{id}/verify-sms {pre_auth_token, code}: a device_verify code approves it. */
    synchronized JSONObject verifyChallengeSms(long id, JSONObject body) {
        Challenge c = challenge(id, body.optString("pre_auth_token"));
        if (!"pending".equals(c.status) && !"approved".equals(c.status)) throw wrongState(c);
        Account a = byUserId.get(c.userId);
        if (a == null) throw new Fail(404, 404, "账号不存在");
        useCode(a.phone, SCENE_DEVICE, body.optString("code"), c.device.id);
        c.status = "approved";
        c.trustOnExchange = true;
        return obj("challenge_id", c.id, "status", c.status);
    }

    /** POST /login-challenges/{id}/exchange {pre_auth_token}: an approved challenge becomes a session. */
    synchronized JSONObject exchangeChallenge(long id, JSONObject body) {
        Challenge c = challenge(id, body.optString("pre_auth_token"));
        if (!"approved".equals(c.status)) throw wrongState(c);
        Account a = byUserId.get(c.userId);
        if (a == null) throw new Fail(404, 404, "账号不存在");
        c.status = "consumed";
        if (c.trustOnExchange) trust(a, c.device);
        return issueSession(a, c.device);
    }

    /** GET /login-challenges/pending (auth). */
    synchronized JSONObject pendingChallenges(String authorization) {
        Token t = authenticate(authorization);
        JSONArray items = new JSONArray();
        for (Challenge c : challenges.values()) {
            if (!c.userId.equals(t.session.userId) || !"pending".equals(expireIfDue(c).status)) continue;
            items.put(obj(
                    "id", c.id,
                    "challenge_short_code", c.shortCode,
                    "device_id", c.device.id,
                    "device_name", c.device.name,
                    "platform", c.device.platform,
                    "status", c.status,
                    "created_at", iso(c.createdAt),
                    "expires_at", iso(c.expiresAt)));
        }
        return obj("items", items);
    }

    /** POST /login-challenges/{id}/approve|deny (auth) {current_device_id, trust_device}. */
    synchronized JSONObject decideChallenge(String authorization, long id, JSONObject body, boolean approve) {
        Token t = authenticate(authorization);
        Challenge c = challenges.get(id);
        if (c == null || !c.userId.equals(t.session.userId)) throw new Fail(404, 404, "验证不存在");
        String current = body.optString("current_device_id").trim();
        if (!current.isEmpty() && !current.equals(t.session.deviceId)) {
            throw new Fail(403, 40302, "当前设备标识与登录设备不符");
        }
        if (approve && !byUserId.get(c.userId).trusted.containsKey(t.session.deviceId)) {
            throw new Fail(403, 40303, "当前设备未受信任，不能确认新设备登录");
        }
        return decide(c, approve, body.optBoolean("trust_device"));
    }

    /** Used by the public test API: a decision as if from another trusted device of the account. */
    synchronized JSONObject decideAsOwner(long id, boolean approve, boolean trustDevice) {
        Challenge c = challenges.get(id);
        if (c == null) throw new Fail(404, 404, "验证不存在");
        return decide(c, approve, trustDevice);
    }

    private JSONObject decide(Challenge c, boolean approve, boolean trustDevice) {
        if (!"pending".equals(expireIfDue(c).status)) throw wrongState(c);
        c.status = approve ? "approved" : "denied";
        c.trustOnExchange = approve && trustDevice;
        return obj("id", c.id, "status", c.status);
    }

    synchronized String challengeStatusOf(long id) {
        Challenge c = challenges.get(id);
        return c == null ? null : expireIfDue(c).status;
    }

    synchronized List<Long> pendingChallengeIds(String phone) {
        Account a = byPhone.get(phone == null ? "" : phone.trim());
        List<Long> ids = new ArrayList<>();
        if (a == null) return ids;
        for (Challenge c : challenges.values()) {
            if (c.userId.equals(a.userId) && "pending".equals(expireIfDue(c).status)) ids.add(c.id);
        }
        return ids;
    }

    // ---- tokens ------------------------------------------------------------------------------

    /** Resolves "Bearer &lt;token&gt;" to a live access token, or refuses with 401. */
    synchronized Token authenticate(String authorization) {
        String h = authorization == null ? "" : authorization.trim();
        if (!h.regionMatches(true, 0, "Bearer ", 0, 7) || h.substring(7).trim().isEmpty()) {
            throw Fail.unauthorized("未登录，请先登录");
        }
        Token t = tokens.get(h.substring(7).trim());
        if (t == null || !byUserId.containsKey(t.session.userId)) throw Fail.unauthorized("登录已失效，请重新登录");
        if (now() >= t.expiresAt) throw Fail.unauthorized("登录已过期，请重新登录");
        t.session.lastSeenAt = now();
        return t;
    }

    private JSONObject issueSession(Account a, Device device) {
        List<Session> same = new ArrayList<>();
        for (Session s : byRefresh.values()) {
            if (s.userId.equals(a.userId) && s.deviceId.equals(device.id)) same.add(s);
        }
        for (Session s : same) endSession(s);
        Session s = new Session(a.userId, device, now());
        return sessionFields(a, s, rotate(s));
    }

    /** Gives the session a new refresh token and a new access token; returns the access token. */
    private String rotate(Session s) {
        long now = now();
        s.refreshToken = "rt_" + randomToken();
        s.refreshExpiresAt = now + REFRESH_TTL_MS;
        byRefresh.put(s.refreshToken, s);
        tokens.values().removeIf(t -> t.expiresAt < now - 24 * 60 * MINUTE);
        String token = "at_" + randomToken();
        tokens.put(token, new Token(s, now + accessTtlMs));
        return token;
    }

    private JSONObject sessionFields(Account a, Session s, String token) {
        long now = now();
        long sigExpires = now + USER_SIG_TTL_MS;
        return obj(
                "sdk_app_id", SDK_APP_ID,
                "user_id", a.userId,
                "user_sig", userSig(a.userId, sigExpires),
                "user_sig_expires_at", iso(sigExpires),
                "token", token,
                "token_expires_at", iso(tokens.get(token).expiresAt),
                "refresh_token", s.refreshToken,
                "must_change_password", false);
    }

    private void endSession(Session s) {
        byRefresh.remove(s.refreshToken);
        tokens.values().removeIf(t -> t.session == s);
    }

    synchronized int endSessionsOf(String userId) {
        List<Session> mine = new ArrayList<>();
        for (Session s : byRefresh.values()) if (s.userId.equals(userId)) mine.add(s);
        for (Session s : mine) endSession(s);
        tokens.values().removeIf(t -> t.session.userId.equals(userId));
        return mine.size();
    }

    synchronized boolean expireToken(String token) {
        Token t = token == null ? null : tokens.get(token.trim());
        if (t == null) return false;
        t.expiresAt = Math.min(t.expiresAt, now());
        return true;
    }

    synchronized int expireTokensOf(String userId) {
        int n = 0;
        for (Token t : tokens.values()) {
            if (t.session.userId.equals(userId) && t.expiresAt > now()) {
                t.expiresAt = now();
                n++;
            }
        }
        return n;
    }

    // ---- user sig ----------------------------------------------------------------------------

    /** "v1.&lt;expires epoch ms&gt;.&lt;HMAC-SHA256(secret, sig:sdkAppId:userId:expires)&gt;"; each issue differs. */
    private String userSig(String userId, long expiresEpochMs) {
        return "v1." + expiresEpochMs + "." + b64(hmac("sig:" + SDK_APP_ID + ":" + userId + ":" + expiresEpochMs));
    }

    synchronized boolean userSigValid(String userId, String sig) {
        if (userId == null || sig == null) return false;
        String[] parts = sig.split("\\.");
        if (parts.length != 3 || !"v1".equals(parts[0])) return false;
        long expires;
        try {
            expires = Long.parseLong(parts[1]);
        } catch (NumberFormatException e) {
            return false;
        }
        return expires > now()
                && MessageDigest.isEqual(userSig(userId, expires).getBytes(StandardCharsets.UTF_8),
                        sig.getBytes(StandardCharsets.UTF_8));
    }

    // ---- accounts ----------------------------------------------------------------------------

    /** Every account (a snapshot), for the user directory. */
    synchronized List<Account> all() { return new ArrayList<>(byUserId.values()); }

    synchronized String userIdOf(String phone) {
        Account a = byPhone.get(phone == null ? "" : phone.trim());
        return a == null ? null : a.userId;
    }

    synchronized void setTotp(String phone, boolean on) { account(phone).totp = on; }

    synchronized boolean isTrusted(String phone, String deviceId) { return account(phone).trusted.containsKey(deviceId); }

    private Account account(String phone) {
        Account a = byPhone.get(phone == null ? "" : phone.trim());
        if (a == null) throw new IllegalArgumentException("no account for phone " + phone);
        return a;
    }

    private void trust(Account a, Device d) {
        Device copy = new Device(d.id, d.name, d.platform);
        copy.trustedAt = now();
        a.trusted.put(d.id, copy);
    }

    private Account byInviteCode(String code) {
        for (Account a : byUserId.values()) if (a.inviteCode.equalsIgnoreCase(code)) return a;
        return null;
    }

    private void setPassword(Account a, String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        a.salt = b64(salt);
        a.passwordHash = hashPassword(a.salt, password);
    }

    private static boolean passwordMatches(Account a, String password) {
        return MessageDigest.isEqual(a.passwordHash.getBytes(StandardCharsets.UTF_8),
                hashPassword(a.salt, password).getBytes(StandardCharsets.UTF_8));
    }

    private static String hashPassword(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(Base64.getUrlDecoder().decode(salt));
            return b64(md.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An 8-digit public id derived from the user id; a clash re-derives with a counter. */
    private String uniqueDigits(String userId) {
        for (int i = 0; ; i++) {
            byte[] h = hmac("cl:" + userId + ":" + i);
            long v = ((h[0] & 0xffL) << 24 | (h[1] & 0xffL) << 16 | (h[2] & 0xffL) << 8 | (h[3] & 0xffL)) % 90_000_000L;
            String id = String.valueOf(10_000_000L + v);
            boolean taken = false;
            for (Account a : byUserId.values()) taken |= a.chuanluId.equals(id);
            if (!taken) return id;
        }
    }

    private String uniqueInviteCode(String userId) {
        for (int i = 0; ; i++) {
            byte[] h = hmac("inv:" + userId + ":" + i);
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < 6; k++) sb.append(CODE_CHARS.charAt((h[k] & 0xff) % CODE_CHARS.length()));
            if (byInviteCode(sb.toString()) == null) return sb.toString();
        }
    }

    private String shortCode() {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < 4; k++) sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        return sb.toString();
    }

    // ---- request field helpers ---------------------------------------------------------------

    /** A JSON object from key, value pairs (Android's org.json declares JSONException as checked). */
    static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i + 1 < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** The phone field: trimmed, 11 digits starting with 1. */
    private static String phone(JSONObject body) {
        String phone = body.optString("phone").trim();
        if (phone.isEmpty()) throw Fail.bad(40001, "请填写手机号");
        if (!phone.matches("1\\d{10}")) throw Fail.bad(40001, "手机号格式不正确");
        return phone;
    }

    private static Device device(JSONObject body) {
        String id = body.optString("device_id").trim();
        if (id.isEmpty()) throw Fail.bad(40000, "缺少 device_id");
        String name = body.optString("device_name").trim();
        String platform = body.optString("platform").trim();
        return new Device(id, name.isEmpty() ? "未知设备" : name, platform.isEmpty() ? "unknown" : platform);
    }

    private String randomToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return b64(b);
    }

    private byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }
}
