// Part of the stand-in for the Tencent IM SDK, written for this project (not an SDK class): the in-process "cloud".
package com.tencent.imsdk.v2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * One in-memory IM service for the whole process. It holds what the real service holds (accounts,
 * signaling invitations, groups) and also the state of the one client this process is (initSDK,
 * the logged-in account, the listeners the app registered). The facade classes (V2TIMManager and
 * its managers) and V2TIMStandInCloud, which acts as other accounts, call the same methods here.
 * Every method that reads or changes state is synchronized on this object. Callbacks and listener
 * events are posted, never run inline: by default to the Android main thread.
 */
final class V2TIMCloud {
    static final int ERR_SDK_NOT_INITIALIZED = 6013;
    static final int ERR_SDK_NOT_LOGGED_IN = 6014;
    static final int ERR_INVALID_PARAMETERS = 6017;
    static final int ERR_SIGNALING_INVALID_INVITE_ID = 8010;
    static final int ERR_SIGNALING_NO_PERMISSION = 8011;
    static final int ERR_SVR_GROUP_INVALID_PARAMETERS = 10004;
    static final int ERR_SVR_GROUP_PERMISSION_DENY = 10007;
    static final int ERR_SVR_GROUP_NOT_FOUND = 10010;
    static final int ERR_SVR_ACCOUNT_NOT_FOUND = 20003;

    /** Where callbacks run. The default posts to the Android main thread. */
    interface Poster {
        void post(Runnable task);

        void postDelayed(Runnable task, long delayMillis);

        void cancel(Runnable task);
    }

    static final class MainThreadPoster implements Poster {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void post(Runnable task) {
            handler.post(task);
        }

        @Override
        public void postDelayed(Runnable task, long delayMillis) {
            handler.postDelayed(task, delayMillis);
        }

        @Override
        public void cancel(Runnable task) {
            handler.removeCallbacks(task);
        }
    }

    static final class Invitation {
        final String inviteID;
        final String inviter;
        final String groupID;
        /** Invitees that have not answered yet. */
        final List<String> invitees = new ArrayList<>();
        final String data;
        Runnable timeoutTask;

        Invitation(String inviteID, String inviter, String groupID, String data) {
            this.inviteID = inviteID;
            this.inviter = inviter;
            this.groupID = groupID;
            this.data = data;
        }
    }

    static final class Member {
        final String userID;
        int role = V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER;
        /** Seconds since the epoch until which the member may not speak; 0 = not muted. */
        long muteUntil;

        Member(String userID) {
            this.userID = userID;
        }
    }

    static final class Group {
        final String groupID;
        final Map<String, Member> members = new LinkedHashMap<>();
        final Map<String, String> attributes = new LinkedHashMap<>();

        Group(String groupID) {
            this.groupID = groupID;
        }
    }

    private static final V2TIMCloud INSTANCE = new V2TIMCloud();

    static V2TIMCloud get() {
        return INSTANCE;
    }

    private Poster poster;

    // This process as one client.
    boolean initialized;
    int sdkAppID;
    V2TIMSDKListener sdkListener;
    String loginUser;
    final List<V2TIMSignalingListener> deviceSignalingListeners = new CopyOnWriteArrayList<>();
    final List<V2TIMAdvancedMsgListener> deviceMsgListeners = new CopyOnWriteArrayList<>();

    // The service.
    final Set<String> accounts = new LinkedHashSet<>();
    /** Listeners registered through V2TIMStandInCloud for accounts acting from elsewhere. */
    final Map<String, List<V2TIMSignalingListener>> remoteSignalingListeners = new HashMap<>();
    final Map<String, Invitation> invitations = new LinkedHashMap<>();
    /** Keyed by groupID; filled by group creation. */
    final Map<String, Group> groups = new HashMap<>();
    /** Every message sent, in order, as the service stores it. */
    final List<V2TIMMessage> messages = new ArrayList<>();
    /** Per account: receive option (2 = muted) and pin of each of its conversations. */
    final Map<String, Map<String, Integer>> recvOpts = new HashMap<>();
    final Map<String, Set<String>> pinned = new HashMap<>();
    private long lastSeq;

    private V2TIMCloud() {
    }

    // ---- delivery ----

    synchronized Poster poster() {
        if (poster == null) poster = new MainThreadPoster();
        return poster;
    }

    synchronized void setPoster(Poster poster) {
        this.poster = poster;
    }

    void post(Runnable task) {
        poster().post(task);
    }

    void succeed(V2TIMCallback callback) {
        if (callback != null) post(callback::onSuccess);
    }

    <T> void succeed(V2TIMValueCallback<T> callback, T value) {
        if (callback != null) post(() -> callback.onSuccess(value));
    }

    void fail(V2TIMCallback callback, V2TIMStandInCloud.Failure failure) {
        if (callback != null) post(() -> callback.onError(failure.getCode(), failure.getMessage()));
    }

    <T> void fail(V2TIMValueCallback<T> callback, V2TIMStandInCloud.Failure failure) {
        if (callback != null) post(() -> callback.onError(failure.getCode(), failure.getMessage()));
    }

    void answerUrl(String url, V2TIMValueCallback<String> callback) {
        if (url == null || url.isEmpty()) {
            fail(callback, failure(ERR_INVALID_PARAMETERS, "no remote url for this element"));
        } else {
            succeed(callback, url);
        }
    }

    static V2TIMStandInCloud.Failure failure(int code, String desc) {
        return new V2TIMStandInCloud.Failure(code, desc);
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    // ---- client state and accounts ----

    synchronized String requireLogin() {
        if (loginUser == null) throw failure(ERR_SDK_NOT_LOGGED_IN, "not logged in");
        return loginUser;
    }

    /** An account comes into being at its first login. */
    synchronized void signIn(String userID) {
        if (blank(userID)) throw failure(ERR_INVALID_PARAMETERS, "invalid params: userID");
        accounts.add(userID);
    }

    synchronized void login(String userID, String userSig) {
        if (!initialized) throw failure(ERR_SDK_NOT_INITIALIZED, "sdk not initialized");
        if (blank(userID) || blank(userSig)) throw failure(ERR_INVALID_PARAMETERS, "invalid params");
        signIn(userID);
        loginUser = userID;
    }

    // ---- signaling ----

    /** Listeners that hear events addressed to userID: its remote ones, and this client's if it is logged in as userID. */
    private List<V2TIMSignalingListener> signalingListenersOf(String userID) {
        List<V2TIMSignalingListener> out = new ArrayList<>();
        List<V2TIMSignalingListener> remote = remoteSignalingListeners.get(userID);
        if (remote != null) out.addAll(remote);
        if (userID.equals(loginUser)) out.addAll(deviceSignalingListeners);
        return out;
    }

    private void deliver(String userID, Consumer<V2TIMSignalingListener> event) {
        for (V2TIMSignalingListener l : signalingListenersOf(userID)) post(() -> event.accept(l));
    }

    synchronized void addRemoteSignalingListener(String userID, V2TIMSignalingListener listener) {
        List<V2TIMSignalingListener> list = remoteSignalingListeners.computeIfAbsent(userID, k -> new ArrayList<>());
        if (!list.contains(listener)) list.add(listener);
    }

    synchronized void removeRemoteSignalingListener(String userID, V2TIMSignalingListener listener) {
        List<V2TIMSignalingListener> list = remoteSignalingListeners.get(userID);
        if (list != null) list.remove(listener);
    }

    synchronized String invite(String inviter, String invitee, String data, int timeoutSeconds) {
        if (blank(invitee) || timeoutSeconds < 0) throw failure(ERR_INVALID_PARAMETERS, "invalid params");
        if (invitee.equals(inviter)) throw failure(ERR_INVALID_PARAMETERS, "invalid params: cannot invite yourself");
        if (!accounts.contains(invitee)) {
            throw failure(ERR_SVR_ACCOUNT_NOT_FOUND, "account not found: " + invitee);
        }
        Invitation inv = new Invitation(UUID.randomUUID().toString(), inviter, "", data);
        inv.invitees.add(invitee);
        invitations.put(inv.inviteID, inv);
        List<String> inviteeList = new ArrayList<>(inv.invitees);
        deliver(invitee, l -> l.onReceiveNewInvitation(inv.inviteID, inviter, inv.groupID, new ArrayList<>(inviteeList), data));
        if (timeoutSeconds > 0) {
            inv.timeoutTask = () -> timeout(inv.inviteID);
            poster().postDelayed(inv.timeoutTask, timeoutSeconds * 1000L);
        }
        return inv.inviteID;
    }

    private Invitation pending(String inviteID) {
        Invitation inv = inviteID == null ? null : invitations.get(inviteID);
        if (inv == null) throw failure(ERR_SIGNALING_INVALID_INVITE_ID, "invalid invite id: " + inviteID);
        return inv;
    }

    private void end(Invitation inv) {
        invitations.remove(inv.inviteID);
        if (inv.timeoutTask != null) poster().cancel(inv.timeoutTask);
    }

    /** An invitee answers; the inviter and the other invitees still waiting hear it. */
    synchronized void answer(String invitee, String inviteID, String data, boolean accepted) {
        Invitation inv = pending(inviteID);
        if (!inv.invitees.remove(invitee)) {
            throw failure(ERR_SIGNALING_NO_PERMISSION, "not invited: " + invitee);
        }
        if (inv.invitees.isEmpty()) end(inv);
        List<String> told = new ArrayList<>(inv.invitees);
        told.add(0, inv.inviter);
        for (String user : told) {
            deliver(user, accepted
                    ? l -> l.onInviteeAccepted(inviteID, invitee, data)
                    : l -> l.onInviteeRejected(inviteID, invitee, data));
        }
    }

    synchronized void cancel(String inviter, String inviteID, String data) {
        Invitation inv = pending(inviteID);
        if (!inv.inviter.equals(inviter)) throw failure(ERR_SIGNALING_NO_PERMISSION, "only the inviter can cancel");
        end(inv);
        for (String invitee : inv.invitees) deliver(invitee, l -> l.onInvitationCancelled(inviteID, inviter, data));
    }

    synchronized void timeout(String inviteID) {
        Invitation inv = invitations.remove(inviteID);
        if (inv == null) return;
        List<String> unanswered = new ArrayList<>(inv.invitees);
        deliver(inv.inviter, l -> l.onInvitationTimeout(inviteID, new ArrayList<>(unanswered)));
        for (String invitee : unanswered) {
            deliver(invitee, l -> l.onInvitationTimeout(inviteID, new ArrayList<>(unanswered)));
        }
    }

    synchronized List<String> pendingInvitationsFor(String invitee) {
        List<String> out = new ArrayList<>();
        for (Invitation inv : invitations.values()) if (inv.invitees.contains(invitee)) out.add(inv.inviteID);
        return out;
    }

    // ---- groups ----

    private Group group(String groupID) {
        if (blank(groupID)) throw failure(ERR_INVALID_PARAMETERS, "invalid params: groupID");
        Group g = groups.get(groupID);
        if (g == null) throw failure(ERR_SVR_GROUP_NOT_FOUND, "group not found: " + groupID);
        return g;
    }

    private static Member memberOf(Group g, String userID, int code) {
        Member m = userID == null ? null : g.members.get(userID);
        if (m == null) throw failure(code, "not a member of group " + g.groupID + ": " + userID);
        return m;
    }

    synchronized void setGroupMemberRole(String actor, String groupID, String userID, int role) {
        Group g = group(groupID);
        Member self = memberOf(g, actor, ERR_SVR_GROUP_PERMISSION_DENY);
        Member target = memberOf(g, userID, ERR_SVR_GROUP_INVALID_PARAMETERS);
        if (role != V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN
                && role != V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER) {
            throw failure(ERR_SVR_GROUP_INVALID_PARAMETERS, "invalid role: " + role);
        }
        if (self.role != V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER) {
            throw failure(ERR_SVR_GROUP_PERMISSION_DENY, "only the group owner can change roles");
        }
        if (target.role == V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER) {
            throw failure(ERR_SVR_GROUP_INVALID_PARAMETERS, "the owner's role cannot be changed");
        }
        target.role = role;
    }

    synchronized void muteGroupMember(String actor, String groupID, String userID, int seconds) {
        Group g = group(groupID);
        Member self = memberOf(g, actor, ERR_SVR_GROUP_PERMISSION_DENY);
        Member target = memberOf(g, userID, ERR_SVR_GROUP_INVALID_PARAMETERS);
        if (seconds < 0) throw failure(ERR_INVALID_PARAMETERS, "invalid params: seconds");
        boolean owner = self.role == V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER;
        boolean admin = self.role == V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN;
        if (!owner && !admin) throw failure(ERR_SVR_GROUP_PERMISSION_DENY, "only the owner or an admin can mute");
        if (target.role == V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER
                || (!owner && target.role == V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN)) {
            throw failure(ERR_SVR_GROUP_PERMISSION_DENY, "no permission to mute " + userID);
        }
        target.muteUntil = seconds == 0 ? 0 : nowSeconds() + seconds;
    }

    synchronized void initGroupAttributes(String actor, String groupID, Map<String, String> attributes) {
        Group g = group(groupID);
        memberOf(g, actor, ERR_SVR_GROUP_PERMISSION_DENY);
        if (attributes == null) throw failure(ERR_INVALID_PARAMETERS, "invalid params: attributes");
        g.attributes.clear();
        g.attributes.putAll(attributes);
    }

    // ---- messages and conversations ----

    /** Stores a message from sender and hands it to the app's listeners if the app is its addressee. */
    synchronized V2TIMMessage send(String sender, V2TIMMessage draft, String receiver, String groupID) {
        if (draft == null) throw failure(ERR_INVALID_PARAMETERS, "invalid params: message");
        boolean toGroup = !blank(groupID);
        if (toGroup) {
            memberOf(group(groupID), sender, ERR_SVR_GROUP_PERMISSION_DENY);
        } else if (blank(receiver) || !accounts.contains(receiver)) {
            throw failure(ERR_SVR_ACCOUNT_NOT_FOUND, "account not found: " + receiver);
        }
        draft.msgID = UUID.randomUUID().toString();
        draft.sender = sender;
        draft.receiver = toGroup ? null : receiver;
        draft.groupID = toGroup ? groupID : null;
        draft.timestamp = nowSeconds();
        draft.seq = ++lastSeq;
        messages.add(draft);
        String viewer = loginUser;
        boolean reachesApp = viewer != null && !viewer.equals(sender)
                && (toGroup ? groups.get(groupID).members.containsKey(viewer) : viewer.equals(receiver));
        if (reachesApp) {
            V2TIMMessage seen = draft.viewedBy(viewer);
            for (V2TIMAdvancedMsgListener l : deviceMsgListeners) post(() -> l.onRecvNewMessage(seen));
        }
        return draft.viewedBy(sender);
    }

    /** One of account's conversations ("c2c_<userID>" or "group_<groupID>") with its settings. */
    synchronized V2TIMConversation conversation(String account, String conversationID) {
        boolean group = conversationID != null && conversationID.startsWith("group_");
        if (!group && (conversationID == null || !conversationID.startsWith("c2c_"))) {
            throw failure(ERR_INVALID_PARAMETERS, "invalid conversationID: " + conversationID);
        }
        String peer = conversationID.substring(group ? 6 : 4);
        V2TIMConversation c = new V2TIMConversation();
        c.conversationID = conversationID;
        c.type = group ? V2TIMConversation.V2TIM_GROUP : 1;
        c.showName = peer;
        c.recvOpt = recvOpts.getOrDefault(account, Map.of()).getOrDefault(conversationID, 0);
        c.pinned = pinned.getOrDefault(account, Set.of()).contains(conversationID);
        for (V2TIMMessage m : messages) {
            boolean inIt = group ? peer.equals(m.groupID)
                    : m.groupID == null && ((account.equals(m.sender) && peer.equals(m.receiver))
                    || (peer.equals(m.sender) && account.equals(m.receiver)));
            if (inIt) c.orderKey = m.seq;
        }
        return c;
    }

    // ---- reset (tests) ----

    synchronized void reset() {
        for (Invitation inv : new ArrayList<>(invitations.values())) end(inv);
        accounts.clear();
        remoteSignalingListeners.clear();
        groups.clear();
        messages.clear();
        recvOpts.clear();
        pinned.clear();
        loginUser = null;
    }
}
