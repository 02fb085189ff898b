// Stand-in for the app's REST backend, written for this project, in memory: user search and reports.
package standin.backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Avatar uploads (presign, then PUT and GET on /uploads/ of this server), the anti-fraud notice.
 * Finding other users (by phone, chuanlu id or IM user id exactly; by nickname in part) and
 * storing the reports users file. Both need a logged-in caller. Search never lists the caller.
 */
final class Community {
    private static final int FUZZY_LIMIT = 20;

    private final Accounts accounts;
    private final List<JSONObject> reports = new ArrayList<>();
    private long reportSeq = 5000;
    /** Upload key to its bytes; null until the presigned PUT arrives. */
    private final Map<String, byte[]> uploads = new HashMap<>();
    private boolean noticeEnabled = true;
    private int noticeCountdownSec = 7;
    private String noticeContent = "警惕冒充客服、公检法、熟人借钱等诈骗手段。不要向陌生人转账，不要透露验证码和银行卡密码。如遇可疑情况，请拨打96110咨询。";

    Community(Accounts accounts) {
        this.accounts = accounts;
    }

    /**
     * POST /users/search-exact {keyword} or GET ?q=: the account whose phone, chuanlu id or IM
     * user id is the keyword. With fuzzy, /users/search: those first, then nicknames containing
     * the keyword (case-insensitive), oldest account first.
     */
    JSONObject search(String authorization, String keyword, boolean fuzzy) {
        synchronized (accounts) {
            String self = accounts.authenticate(authorization).session.userId;
            String q = keyword == null ? "" : keyword.trim();
            if (q.isEmpty()) throw Accounts.Fail.bad(40000, "请输入搜索关键词");
            List<Accounts.Account> all = accounts.all();
            all.sort((a, b) -> Long.compare(a.createdAt, b.createdAt));
            List<Accounts.Account> found = new ArrayList<>();
            for (Accounts.Account a : all) {
                if (a.phone.equals(q) || a.chuanluId.equalsIgnoreCase(q) || a.userId.equals(q)) found.add(a);
            }
            if (fuzzy) {
                String lower = q.toLowerCase(Locale.ROOT);
                for (Accounts.Account a : all) {
                    if (found.size() >= FUZZY_LIMIT) break;
                    if (!found.contains(a) && a.nickname.toLowerCase(Locale.ROOT).contains(lower)) found.add(a);
                }
            }
            JSONArray items = new JSONArray();
            for (Accounts.Account a : found) {
                if (a.userId.equals(self)) continue;
                boolean denyAll = a.allowType == 2;
                items.put(Accounts.obj(
                        "im_user_id", a.userId,
                        "user_id", a.userId,
                        "chuanlu_id", a.chuanluId,
                        "wanan_id", a.chuanluId,
                        "nickname", a.nickname,
                        "avatar_url", a.avatarUrl,
                        "user_tag", "",
                        "can_add_friend", !denyAll,
                        "add_blocked_reason", denyAll ? "对方已关闭加好友" : ""));
            }
            return Accounts.obj("items", items, "users", items, "total", items.length());
        }
    }

    /** POST /reports {target_id, target_type, target_name, category, description?}. */
    synchronized JSONObject report(String authorization, JSONObject body) {
        String reporter = accounts.authenticate(authorization).session.userId;
        String targetId = body.optString("target_id").trim();
        String targetType = body.optString("target_type").trim();
        String category = body.optString("category").trim();
        if (targetId.isEmpty() || targetType.isEmpty()) throw Accounts.Fail.bad(40000, "缺少举报对象");
        if (category.isEmpty()) throw Accounts.Fail.bad(40000, "请选择举报原因");
        long id = ++reportSeq;
        JSONObject stored = Accounts.obj(
                "report_id", id,
                "reporter_id", reporter,
                "target_id", targetId,
                "target_type", targetType,
                "target_name", body.optString("target_name").trim(),
                "category", category,
                "description", body.optString("description").trim(),
                "created_at", Accounts.iso(accounts.now()),
                "status", "received");
        reports.add(stored);
        return Accounts.obj("report_id", id, "status", "received");
    }

    /** Every report filed so far, oldest first (copies). */
    synchronized List<JSONObject> reports() {
        List<JSONObject> out = new ArrayList<>();
        try {
            for (JSONObject r : reports) out.add(new JSONObject(r.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return Collections.unmodifiableList(out);
    }

    /** POST or GET /upload/avatar/presign {type: user|group, user_id | group_id}: a one-time PUT url; the avatar url serves its bytes. */
    synchronized JSONObject presignAvatar(String authorization, String origin, String type, String userId, String groupId) {
        String self = accounts.authenticate(authorization).session.userId;
        String owner;
        if ("user".equals(type)) {
            owner = userId == null || userId.trim().isEmpty() ? self : userId.trim();
            if (!owner.equals(self)) throw new Accounts.Fail(403, 40304, "只能上传自己的头像");
        } else if ("group".equals(type)) {
            owner = groupId == null ? "" : groupId.trim();
            if (owner.isEmpty()) throw Accounts.Fail.bad(40000, "缺少 group_id");
        } else {
            throw Accounts.Fail.bad(40000, "不支持的头像类型: " + type);
        }
        String name = UUID.randomUUID().toString();
        String key = "avatar/" + type + "/" + owner + "/" + name;
        uploads.put(key, null);
        // The id goes into the url encoded (group ids hold '@' and '#'); the server matches the decoded path.
        String url = origin + "/uploads/avatar/" + type + "/"
                + URLEncoder.encode(owner, StandardCharsets.UTF_8).replace("+", "%20") + "/" + name;
        return Accounts.obj("put_url", url, "avatar_url", url);
    }

    /** PUT /uploads/{key}: only a presigned key, once. */
    synchronized boolean storeUpload(String key, byte[] bytes) {
        if (!uploads.containsKey(key) || uploads.get(key) != null) return false;
        uploads.put(key, bytes);
        return true;
    }

    /** GET /uploads/{key}: the stored bytes, or null. */
    synchronized byte[] upload(String key) { return uploads.get(key); }

    /** GET /notices/anti-fraud (auth). */
    synchronized JSONObject antiFraudNotice(String authorization) {
        accounts.authenticate(authorization);
        return Accounts.obj("enabled", noticeEnabled, "content", noticeContent, "countdown_sec", noticeCountdownSec);
    }

    synchronized void setAntiFraudNotice(boolean enabled, String content, int countdownSec) {
        noticeEnabled = enabled;
        noticeContent = content;
        noticeCountdownSec = countdownSec;
    }
}
