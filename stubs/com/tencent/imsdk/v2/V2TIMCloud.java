// Part of the stand-in for the Tencent IM SDK, written for this project (not an SDK class): the in-process "cloud".
package com.tencent.imsdk.v2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
    static final int ERR_USER_SIG_EXPIRED = 70001;
    static final int ERR_SDK_NOT_INITIALIZED = 6013;
    static final int ERR_SDK_NOT_LOGGED_IN = 6014;
    static final int ERR_INVALID_PARAMETERS = 6017;
    static final int ERR_SIGNALING_INVALID_INVITE_ID = 8010;
    static final int ERR_SIGNALING_NO_PERMISSION = 8011;
    static final int ERR_SVR_GROUP_INVALID_PARAMETERS = 10004;
    static final int ERR_SVR_GROUP_PERMISSION_DENY = 10007;
    static final int ERR_SVR_GROUP_NOT_FOUND = 10010;
    static final int ERR_SVR_ACCOUNT_NOT_FOUND = 20003;
    static final int ERR_SVR_C2C_IN_PEER_BLACKLIST = 20007;
    static final int ERR_SVR_GROUP_ID_IN_USE = 10021;
    static final int ERR_SVR_GROUP_SHUTUP_DENY = 10017;
    static final int ERR_SVR_GROUP_OWNER_CANNOT_QUIT = 10009;
    static final int ERR_SVR_MSG_NOT_FOUND = 20001;
    static final int ERR_SVR_MSG_REVOKE_TIME_LIMIT = 20016;
    static final int ERR_FILE_TRANS_DOWNLOAD_FAILED = 6025;
    /** How long after sending a sender may revoke a message. */
    static final long REVOKE_WINDOW_SECONDS = 120;
    static final int ERR_SVR_FRIENDSHIP_INVALID = 30001;
    /** Friend-add result codes (V2TIMFriendOperationResult.resultCode). */
    static final int FRIEND_RESULT_ALREADY_FRIENDS = 30515;
    static final int FRIEND_RESULT_DENY_ANY = 30516;
    static final int FRIEND_RESULT_IN_BLACKLIST = 30525;
    static final int FRIEND_RESULT_PENDING = 30539;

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
        String nameCard;

        Member(String userID) {
            this.userID = userID;
        }
    }

    /** What an account shows others: nickname, avatar and who may add it as a friend. */
    static final class Profile {
        String nickName;
        String faceUrl;
        int allowType = V2TIMUserFullInfo.V2TIM_FRIEND_NEED_CONFIRM;
    }

    /** A friend request waiting for the addressee's answer. */
    static final class FriendRequest {
        final String from;
        final String to;
        final String wording;
        final String source;
        /** The remark the requester gives the addressee once they are friends. */
        final String remark;
        final long addTime;

        FriendRequest(String from, String to, String wording, String source, String remark, long addTime) {
            this.from = from;
            this.to = to;
            this.wording = wording;
            this.source = source;
            this.remark = remark;
            this.addTime = addTime;
        }
    }

    static final class Group {
        final String groupID;
        String groupType;
        String groupName;
        String faceUrl;
        String notification;
        int addOpt;
        int approveOpt;
        /** Everyone but the owner and admins is muted. */
        boolean allMuted;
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
    String loginSig;
    /** UserSigs that have run out. */
    final Set<String> expiredSigs = new HashSet<>();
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
    /** Per account: the seq through which each conversation it deleted is gone for it. */
    final Map<String, Map<String, Long>> clearedThrough = new HashMap<>();
    final Map<String, Profile> profiles = new HashMap<>();
    /** Per account: its friends, userID → the remark it gave them ("" for none), oldest first. */
    final Map<String, Map<String, String>> friends = new HashMap<>();
    final Map<String, Set<String>> blackLists = new HashMap<>();
    /** Friend requests not answered yet, oldest first. */
    final List<FriendRequest> friendRequests = new ArrayList<>();
    /** Per account: the seq through which it has read each conversation. */
    final Map<String, Map<String, Long>> readThrough = new HashMap<>();
    /** The files of image, video, sound and file messages, by key (uuid). */
    final Map<String, byte[]> files = new HashMap<>();
    private long lastSeq;
    private long lastGroupNumber;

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

    /**
     * Any UserSig that is neither blank nor marked expired logs in in this stub. The real Tencent
     * IM service instead checks that the UserSig was signed for the app and that userID, and
     * refuses one that was not.
     */
    synchronized void login(String userID, String userSig) {
        if (!initialized) throw failure(ERR_SDK_NOT_INITIALIZED, "sdk not initialized");
        if (blank(userID) || blank(userSig)) throw failure(ERR_INVALID_PARAMETERS, "invalid params");
        if (expiredSigs.contains(userSig)) throw failure(ERR_USER_SIG_EXPIRED, "userSig expired");
        signIn(userID);
        loginUser = userID;
        loginSig = userSig;
    }

    /** The logged-in client's UserSig runs out: it no longer logs in, and the client is told. */
    synchronized void expireLoginSig() {
        if (loginUser == null) return;
        expiredSigs.add(loginSig);
        V2TIMSDKListener listener = sdkListener;
        if (listener != null) post(listener::onUserSigExpired);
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

    private static boolean canManage(Member m) {
        return m.role == V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER
                || m.role == V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN;
    }

    /** The owner or an admin of the group, else a permission failure. */
    private Member manager(Group g, String actor) {
        Member self = memberOf(g, actor, ERR_SVR_GROUP_PERMISSION_DENY);
        if (!canManage(self)) throw failure(ERR_SVR_GROUP_PERMISSION_DENY, "only the owner or an admin can do this");
        return self;
    }

    /** The group as actor sees it: its role and receive option in it. */
    synchronized V2TIMGroupInfo groupInfo(String actor, String groupID) {
        Group g = group(groupID);
        Member self = g.members.get(actor);
        V2TIMGroupInfo info = new V2TIMGroupInfo();
        info.setGroupID(g.groupID);
        info.setGroupType(g.groupType);
        info.setGroupName(g.groupName);
        info.setFaceUrl(g.faceUrl);
        info.setNotification(g.notification);
        info.setGroupAddOpt(g.addOpt);
        info.setGroupApproveOpt(g.approveOpt);
        info.setAllMuted(g.allMuted);
        info.role = self == null ? 0 : self.role;
        info.memberCount = g.members.size();
        info.recvOpt = recvOpts.getOrDefault(actor, Map.of()).getOrDefault("group_" + g.groupID, 0);
        info.modified.clear();
        return info;
    }

    /** Changes only the fields set on info; the owner or an admin only. */
    synchronized void setGroupInfo(String actor, V2TIMGroupInfo info) {
        if (info == null) throw failure(ERR_INVALID_PARAMETERS, "invalid params: info");
        Group g = group(info.getGroupID());
        manager(g, actor);
        if (info.modified.contains("name")) {
            if (blank(info.getGroupName())) throw failure(ERR_INVALID_PARAMETERS, "invalid params: groupName");
            g.groupName = info.getGroupName();
        }
        if (info.modified.contains("face")) g.faceUrl = info.getFaceUrl();
        if (info.modified.contains("notification")) g.notification = info.getNotification();
        if (info.modified.contains("addOpt")) g.addOpt = info.getGroupAddOpt();
        if (info.modified.contains("approveOpt")) g.approveOpt = info.getGroupApproveOpt();
        if (info.modified.contains("allMuted")) g.allMuted = info.isAllMuted();
    }

    /** A member sets its own name card; the owner or an admin may set anyone's. */
    synchronized void setNameCard(String actor, String groupID, String userID, String nameCard) {
        Group g = group(groupID);
        Member target = memberOf(g, userID, ERR_SVR_GROUP_INVALID_PARAMETERS);
        if (!userID.equals(actor)) manager(g, actor);
        else memberOf(g, actor, ERR_SVR_GROUP_PERMISSION_DENY);
        target.nameCard = nameCard;
    }

    /** Members invite; each invitee joins (result 1) or already was in (2). */
    synchronized List<V2TIMGroupMemberOperationResult> invite(String actor, String groupID, List<String> userIDs) {
        Group g = group(groupID);
        memberOf(g, actor, ERR_SVR_GROUP_PERMISSION_DENY);
        if (userIDs == null || userIDs.isEmpty()) throw failure(ERR_INVALID_PARAMETERS, "invalid params: userIDList");
        List<V2TIMGroupMemberOperationResult> out = new ArrayList<>();
        for (String userID : userIDs) {
            V2TIMGroupMemberOperationResult r = new V2TIMGroupMemberOperationResult();
            r.result = g.members.putIfAbsent(requireAccount(userID), new Member(userID)) == null ? 1 : 2;
            out.add(r);
        }
        return out;
    }

    /** The owner removes anyone else; an admin removes plain members. */
    synchronized void kick(String actor, String groupID, List<String> userIDs) {
        Group g = group(groupID);
        Member self = manager(g, actor);
        if (userIDs == null || userIDs.isEmpty()) throw failure(ERR_INVALID_PARAMETERS, "invalid params: userIDList");
        for (String userID : userIDs) {
            Member target = memberOf(g, userID, ERR_SVR_GROUP_INVALID_PARAMETERS);
            if (target == self || target.role == V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER
                    || (self.role != V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER && canManage(target))) {
                throw failure(ERR_SVR_GROUP_PERMISSION_DENY, "no permission to remove " + userID);
            }
        }
        for (String userID : userIDs) g.members.remove(userID);
    }

    /** Any member but the owner may leave; the owner dismisses instead. */
    synchronized void quit(String actor, String groupID) {
        Group g = group(groupID);
        Member self = memberOf(g, actor, ERR_SVR_GROUP_PERMISSION_DENY);
        if (self.role == V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER) {
            throw failure(ERR_SVR_GROUP_OWNER_CANNOT_QUIT, "the owner cannot quit the group");
        }
        g.members.remove(actor);
    }

    synchronized void dismiss(String actor, String groupID) {
        Group g = group(groupID);
        if (memberOf(g, actor, ERR_SVR_GROUP_PERMISSION_DENY).role != V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER) {
            throw failure(ERR_SVR_GROUP_PERMISSION_DENY, "only the owner can dismiss the group");
        }
        groups.remove(groupID);
    }

    /** opt 2 = receive without notification (muted), 0 = receive and notify. */
    synchronized void setGroupReceiveOpt(String account, String groupID, int opt) {
        memberOf(group(groupID), account, ERR_SVR_GROUP_PERMISSION_DENY);
        if (opt < 0 || opt > 2) throw failure(ERR_INVALID_PARAMETERS, "invalid params: opt");
        recvOpts.computeIfAbsent(account, k -> new HashMap<>()).put("group_" + groupID, opt);
    }

    synchronized void initGroupAttributes(String actor, String groupID, Map<String, String> attributes) {
        Group g = group(groupID);
        memberOf(g, actor, ERR_SVR_GROUP_PERMISSION_DENY);
        if (attributes == null) throw failure(ERR_INVALID_PARAMETERS, "invalid params: attributes");
        g.attributes.clear();
        g.attributes.putAll(attributes);
    }

    synchronized V2TIMGroupMemberInfoResult groupMembers(String actor, String groupID) {
        Group g = group(groupID);
        memberOf(g, actor, ERR_SVR_GROUP_PERMISSION_DENY);
        V2TIMGroupMemberInfoResult r = new V2TIMGroupMemberInfoResult();
        for (Member m : g.members.values()) {
            V2TIMGroupMemberFullInfo info = new V2TIMGroupMemberFullInfo();
            info.userID = m.userID;
            info.nickName = profileOf(m.userID).nickName;
            info.faceUrl = profileOf(m.userID).faceUrl;
            info.role = m.role;
            info.muteUntil = m.muteUntil;
            info.nameCard = m.nameCard;
            r.memberInfoList.add(info);
        }
        return r;
    }

    synchronized Map<String, String> groupAttributes(String actor, String groupID, List<String> keys) {
        Group g = group(groupID);
        memberOf(g, actor, ERR_SVR_GROUP_PERMISSION_DENY);
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, String> e : g.attributes.entrySet()) {
            if (keys == null || keys.isEmpty() || keys.contains(e.getKey())) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    synchronized void setGroupAttributes(String actor, String groupID, Map<String, String> attributes) {
        Group g = group(groupID);
        memberOf(g, actor, ERR_SVR_GROUP_PERMISSION_DENY);
        if (attributes == null) throw failure(ERR_INVALID_PARAMETERS, "invalid params: attributes");
        g.attributes.putAll(attributes);
    }

    // ---- messages and conversations ----

    /** Stores a message from sender and hands it to the app's listeners if the app is its addressee. */
    synchronized V2TIMMessage send(String sender, V2TIMMessage draft, String receiver, String groupID) {
        if (draft == null) throw failure(ERR_INVALID_PARAMETERS, "invalid params: message");
        boolean toGroup = !blank(groupID);
        if (toGroup) {
            Group g = group(groupID);
            Member m = memberOf(g, sender, ERR_SVR_GROUP_PERMISSION_DENY);
            if (m.muteUntil > nowSeconds() || (g.allMuted && !canManage(m))) {
                throw failure(ERR_SVR_GROUP_SHUTUP_DENY, "the sender is muted in this group");
            }
        } else if (blank(receiver) || !accounts.contains(receiver)) {
            throw failure(ERR_SVR_ACCOUNT_NOT_FOUND, "account not found: " + receiver);
        } else if (blackListOf(receiver).contains(sender)) {
            throw failure(ERR_SVR_C2C_IN_PEER_BLACKLIST, "the receiver has blocked the sender");
        }
        storeFiles(draft);
        draft.msgID = UUID.randomUUID().toString();
        draft.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC;
        draft.sender = sender;
        draft.nickName = profileOf(sender).nickName;
        draft.faceUrl = profileOf(sender).faceUrl;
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
        c.showName = group ? groupShowName(peer) : c2cShowName(account, peer);
        c.faceUrl = group ? null : profileOf(peer).faceUrl;
        c.recvOpt = recvOpts.getOrDefault(account, Map.of()).getOrDefault(conversationID, 0);
        c.pinned = pinned.getOrDefault(account, Set.of()).contains(conversationID);
        long cleared = clearedThrough.getOrDefault(account, Map.of()).getOrDefault(conversationID, 0L);
        for (V2TIMMessage m : messages) {
            boolean inIt = group ? peer.equals(m.groupID)
                    : m.groupID == null && ((account.equals(m.sender) && peer.equals(m.receiver))
                    || (peer.equals(m.sender) && account.equals(m.receiver)));
            if (!inIt || m.seq <= cleared) continue;
            c.orderKey = m.seq;
            c.lastMessage = m.viewedBy(account);
            if (!account.equals(m.sender) && m.seq > readThroughOf(account, conversationID)) c.unreadCount++;
        }
        return c;
    }

    private long readThroughOf(String account, String conversationID) {
        return readThrough.getOrDefault(account, Map.of()).getOrDefault(conversationID, 0L);
    }

    /**
     * account's messages of the conversation (all its conversations when null) whose text or file
     * name holds every keyword, newest first: pageSize of them from the from-th on. A cloud search
     * hands back the cursor of the next page ("" after the last).
     */
    synchronized V2TIMMessageSearchResult search(String account, String conversationID, List<String> keywords,
                                                 int from, int pageSize, boolean cloudCursor) {
        if (keywords.isEmpty() || pageSize <= 0 || from < 0) throw failure(ERR_INVALID_PARAMETERS, "invalid params: search");
        Map<String, V2TIMMessageSearchResultItem> items = new LinkedHashMap<>();
        int matched = 0;
        for (int i = messages.size() - 1; i >= 0; i--) {
            V2TIMMessage m = messages.get(i).viewedBy(account);
            String id = m.groupID != null ? "group_" + m.groupID : "c2c_" + m.userID;
            if (m.status == V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED || !inConversation(messages.get(i), account, id)
                    || (conversationID != null && !conversationID.equals(id)) || !groupVisible(account, m)) continue;
            String text = (m.textElem != null ? m.textElem.text : "") + " " + (m.fileElem != null ? m.fileElem.fileName : "");
            boolean all = true;
            for (String k : keywords) all &= text.toLowerCase().contains(k.toLowerCase());
            if (!all || m.seq <= clearedThrough.getOrDefault(account, Map.of()).getOrDefault(id, 0L)) continue;
            if (matched >= from && matched < from + pageSize) {
                V2TIMMessageSearchResultItem item = items.computeIfAbsent(id, k -> new V2TIMMessageSearchResultItem());
                item.conversationID = id;
                item.messageList.add(m);
                item.messageCount++;
            }
            matched++;
        }
        V2TIMMessageSearchResult r = new V2TIMMessageSearchResult();
        r.totalCount = matched;
        r.messageSearchResultItems.addAll(items.values());
        if (cloudCursor && from + pageSize < matched) r.searchCursor = String.valueOf(from + pageSize);
        return r;
    }

    private boolean groupVisible(String account, V2TIMMessage m) {
        return m.groupID == null || (groups.containsKey(m.groupID) && groups.get(m.groupID).members.containsKey(account));
    }

    private static boolean inConversation(V2TIMMessage m, String account, String conversationID) {
        if (conversationID.startsWith("group_")) return conversationID.substring(6).equals(m.groupID);
        String peer = conversationID.substring(4);
        return m.groupID == null && ((account.equals(m.sender) && peer.equals(m.receiver))
                || (peer.equals(m.sender) && account.equals(m.receiver)));
    }

    // ---- message files ----

    private String storeFile(String path) {
        if (blank(path)) throw failure(ERR_INVALID_PARAMETERS, "invalid params: file path");
        try {
            byte[] bytes = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path));
            String uuid = UUID.randomUUID().toString();
            files.put(uuid, bytes);
            return uuid;
        } catch (java.io.IOException e) {
            throw failure(ERR_INVALID_PARAMETERS, "cannot read file: " + path);
        }
    }

    /**
     * Files get addresses under .invalid, a reserved top-level domain that never resolves, so
     * their bytes can only be had through download by uuid. The real SDK hands back addresses that
     * its storage actually serves.
     */
    private static String urlOf(String uuid) {
        return "https://im.standin.invalid/files/" + uuid;
    }

    /** Puts the files a message carries into the store, once (a retried message keeps its keys). */
    private void storeFiles(V2TIMMessage m) {
        if (m.imageElem != null && m.imageElem.imageList.isEmpty()) {
            V2TIMImageElem.V2TIMImage image = new V2TIMImageElem.V2TIMImage();
            image.uuid = storeFile(m.imageElem.path);
            image.url = urlOf(image.uuid);
            m.imageElem.imageList.add(image);
        }
        if (m.videoElem != null && m.videoElem.videoUUID == null) {
            m.videoElem.snapshotUUID = storeFile(m.videoElem.snapshotPath);
            m.videoElem.snapshotUrl = urlOf(m.videoElem.snapshotUUID);
            m.videoElem.videoUUID = storeFile(m.videoElem.videoPath);
            m.videoElem.videoUrl = urlOf(m.videoElem.videoUUID);
        }
        if (m.soundElem != null && m.soundElem.uuid == null) {
            m.soundElem.uuid = storeFile(m.soundElem.path);
            m.soundElem.url = urlOf(m.soundElem.uuid);
        }
        if (m.fileElem != null && m.fileElem.uuid == null) {
            m.fileElem.uuid = storeFile(m.fileElem.path);
            m.fileElem.url = urlOf(m.fileElem.uuid);
        }
    }

    /** Copies a stored file to path, telling progress in two steps, then success. */
    void download(String uuid, String path, V2TIMDownloadCallback callback) {
        byte[] bytes;
        synchronized (this) {
            bytes = uuid == null ? null : files.get(uuid);
        }
        if (bytes == null) {
            post(() -> callback.onError(ERR_FILE_TRANS_DOWNLOAD_FAILED, "no such file in the store"));
            return;
        }
        long total = bytes.length;
        post(() -> callback.onProgress(new V2TIMElem.V2ProgressInfo(total / 2, total)));
        try {
            java.nio.file.Path out = java.nio.file.Paths.get(path);
            if (out.getParent() != null) java.nio.file.Files.createDirectories(out.getParent());
            java.nio.file.Files.write(out, bytes);
        } catch (java.io.IOException e) {
            post(() -> callback.onError(ERR_FILE_TRANS_DOWNLOAD_FAILED, "cannot write " + path));
            return;
        }
        post(() -> {
            callback.onProgress(new V2TIMElem.V2ProgressInfo(total, total));
            callback.onSuccess();
        });
    }

    // ---- history, read state, revoke ----

    /** Up to count messages of the conversation older than lastMsg (newest first), as the SDK pages history. */
    synchronized List<V2TIMMessage> history(String account, String conversationID, int count, V2TIMMessage lastMsg) {
        if (count <= 0) throw failure(ERR_INVALID_PARAMETERS, "invalid params: count");
        conversation(account, conversationID);
        long cleared = clearedThrough.getOrDefault(account, Map.of()).getOrDefault(conversationID, 0L);
        long before = lastMsg == null || lastMsg.seq == 0 ? Long.MAX_VALUE : lastMsg.seq;
        List<V2TIMMessage> out = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && out.size() < count; i--) {
            V2TIMMessage m = messages.get(i);
            if (m.seq < before && m.seq > cleared && inConversation(m, account, conversationID)) out.add(m.viewedBy(account));
        }
        return out;
    }

    synchronized List<V2TIMMessage> findMessages(String account, List<String> msgIDs) {
        List<V2TIMMessage> out = new ArrayList<>();
        for (V2TIMMessage m : messages) if (msgIDs.contains(m.msgID)) out.add(m.viewedBy(account));
        return out;
    }

    private V2TIMMessage stored(String msgID) {
        for (V2TIMMessage m : messages) if (m.msgID != null && m.msgID.equals(msgID)) return m;
        throw failure(ERR_SVR_MSG_NOT_FOUND, "message not found: " + msgID);
    }

    /**
     * actor revokes a message: its sender within REVOKE_WINDOW_SECONDS, or in a group the owner or
     * an admin, whose role is above the sender's. The members of the conversation hear it.
     */
    synchronized void revoke(String actor, String msgID) {
        V2TIMMessage m = stored(msgID);
        boolean allowed;
        if (m.groupID != null) {
            Group g = group(m.groupID);
            Member self = memberOf(g, actor, ERR_SVR_GROUP_PERMISSION_DENY);
            Member sender = g.members.get(m.sender);
            int senderRole = sender == null ? V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER : sender.role;
            allowed = self.role > senderRole && self.role >= V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN;
        } else {
            allowed = false;
        }
        if (!allowed) {
            if (!actor.equals(m.sender)) throw failure(ERR_SVR_GROUP_PERMISSION_DENY, "no permission to revoke this message");
            if (nowSeconds() - m.timestamp > REVOKE_WINDOW_SECONDS) {
                throw failure(ERR_SVR_MSG_REVOKE_TIME_LIMIT, "message revoke time limit exceeded");
            }
        }
        m.status = V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED;
        String viewer = loginUser;
        boolean reachesApp = viewer != null && !viewer.equals(actor)
                && (m.groupID != null ? groups.get(m.groupID).members.containsKey(viewer) : viewer.equals(m.receiver) || viewer.equals(m.sender));
        if (reachesApp) for (V2TIMAdvancedMsgListener l : deviceMsgListeners) post(() -> l.onRecvMessageRevoked(msgID));
    }

    /**
     * account has read the conversation through its last message: its unread count is gone, and
     * the senders (a one-to-one peer, or each group message's sender) get read receipts.
     */
    synchronized void markRead(String account, String conversationID) {
        conversation(account, conversationID);
        readThrough.computeIfAbsent(account, k -> new HashMap<>()).put(conversationID, lastSeq);
        boolean group = conversationID.startsWith("group_");
        List<V2TIMMessageReceipt> receipts = new ArrayList<>();
        for (V2TIMMessage m : messages) {
            if (account.equals(m.sender) || !inConversation(m, account, conversationID)) continue;
            if (group ? !m.readBy.add(account) : m.peerRead) continue;
            m.peerRead = true;
            V2TIMMessageReceipt r = receipt(m);
            if (m.sender.equals(loginUser)) receipts.add(r);
        }
        if (receipts.isEmpty()) return;
        for (V2TIMAdvancedMsgListener l : deviceMsgListeners) {
            post(() -> {
                if (group) l.onRecvMessageReadReceipts(receipts); else l.onRecvC2CReadReceipt(receipts);
            });
        }
    }

    private V2TIMMessageReceipt receipt(V2TIMMessage m) {
        V2TIMMessageReceipt r = new V2TIMMessageReceipt();
        r.msgID = m.msgID;
        r.groupID = m.groupID;
        r.userID = m.groupID == null ? m.receiver : null;
        r.peerRead = m.peerRead;
        r.timestamp = m.timestamp;
        if (m.groupID != null) {
            Group g = groups.get(m.groupID);
            r.readCount = m.readBy.size();
            r.unreadCount = g == null ? 0 : Math.max(0, g.members.size() - 1 - m.readBy.size());
        }
        return r;
    }

    /** Read receipts of account's own messages among msgIDs. */
    synchronized List<V2TIMMessageReceipt> receipts(String account, List<String> msgIDs) {
        List<V2TIMMessageReceipt> out = new ArrayList<>();
        for (V2TIMMessage m : messages) if (account.equals(m.sender) && msgIDs.contains(m.msgID)) out.add(receipt(m));
        return out;
    }

    private String c2cShowName(String account, String userID) {
        String remark = friendsOf(account).get(userID);
        if (!blank(remark)) return remark;
        String nick = profileOf(userID).nickName;
        return blank(nick) ? userID : nick;
    }

    private String groupShowName(String groupID) {
        Group g = groups.get(groupID);
        return g == null || blank(g.groupName) ? groupID : g.groupName;
    }

    /**
     * The account's conversation list as the SDK keeps it: pinned ones first, then by last
     * message, newest first. A conversation is listed while it has messages the account has not
     * deleted, while it is pinned, and, for a group the account is in, until the account deletes it.
     */
    synchronized List<V2TIMConversation> conversationList(String account) {
        Set<String> ids = new LinkedHashSet<>();
        for (V2TIMMessage m : messages) {
            if (m.groupID != null) {
                Group g = groups.get(m.groupID);
                if (g != null && g.members.containsKey(account)) ids.add("group_" + m.groupID);
            } else if (account.equals(m.sender)) {
                ids.add("c2c_" + m.receiver);
            } else if (account.equals(m.receiver)) {
                ids.add("c2c_" + m.sender);
            }
        }
        for (Group g : groups.values()) if (g.members.containsKey(account)) ids.add("group_" + g.groupID);
        ids.addAll(pinned.getOrDefault(account, Set.of()));
        Map<String, Long> cleared = clearedThrough.getOrDefault(account, Map.of());
        List<V2TIMConversation> out = new ArrayList<>();
        for (String id : ids) {
            V2TIMConversation c = conversation(account, id);
            boolean groupKept = c.type == V2TIMConversation.V2TIM_GROUP && !cleared.containsKey(id)
                    && groups.containsKey(id.substring(6));
            if (c.pinned || c.lastMessage != null || groupKept) out.add(c);
        }
        out.sort((a, b) -> a.pinned != b.pinned ? (a.pinned ? -1 : 1) : Long.compare(b.orderKey, a.orderKey));
        return out;
    }

    /** One page of the list: nextSeq is the position to continue from. */
    synchronized V2TIMConversationResult conversationPage(String account, long nextSeq, int count) {
        if (nextSeq < 0 || count <= 0) throw failure(ERR_INVALID_PARAMETERS, "invalid params: nextSeq/count");
        List<V2TIMConversation> all = conversationList(account);
        int from = (int) Math.min(nextSeq, all.size());
        int to = Math.min(all.size(), from + count);
        V2TIMConversationResult r = new V2TIMConversationResult();
        r.conversationList.addAll(all.subList(from, to));
        r.nextSeq = to;
        r.finished = to >= all.size();
        return r;
    }

    synchronized void pinConversation(String account, String conversationID, boolean pin) {
        conversation(account, conversationID);
        Set<String> mine = pinned.computeIfAbsent(account, k -> new LinkedHashSet<>());
        if (pin) mine.add(conversationID); else mine.remove(conversationID);
    }

    /** The conversation leaves the account's list with its messages and unread count, and its pin. */
    synchronized void deleteConversation(String account, String conversationID) {
        conversation(account, conversationID);
        clearedThrough.computeIfAbsent(account, k -> new HashMap<>()).put(conversationID, lastSeq);
        pinned.getOrDefault(account, new LinkedHashSet<>()).remove(conversationID);
    }

    synchronized long totalUnread(String account) {
        long n = 0;
        for (V2TIMConversation c : conversationList(account)) n += c.unreadCount;
        return n;
    }

    /** opt 2 = receive without notification (muted), 0 = receive and notify. */
    synchronized void setC2CReceiveOpt(String account, List<String> userIDs, int opt) {
        if (userIDs == null || userIDs.isEmpty() || opt < 0 || opt > 2) {
            throw failure(ERR_INVALID_PARAMETERS, "invalid params: userIDList/opt");
        }
        Map<String, Integer> mine = recvOpts.computeIfAbsent(account, k -> new HashMap<>());
        for (String userID : userIDs) mine.put("c2c_" + requireAccount(userID), opt);
    }

    // ---- profiles ----

    private static final Profile NO_PROFILE = new Profile();

    /** The stored profile, or the defaults of one never set (read only). */
    private Profile profileOf(String userID) {
        Profile p = profiles.get(userID);
        return p == null ? NO_PROFILE : p;
    }

    private String requireAccount(String userID) {
        if (blank(userID)) throw failure(ERR_INVALID_PARAMETERS, "invalid params: userID");
        if (!accounts.contains(userID)) throw failure(ERR_SVR_ACCOUNT_NOT_FOUND, "account not found: " + userID);
        return userID;
    }

    synchronized V2TIMUserFullInfo userInfo(String userID) {
        Profile p = profileOf(userID);
        V2TIMUserFullInfo info = new V2TIMUserFullInfo();
        info.userID = userID;
        info.nickName = p.nickName;
        info.faceUrl = p.faceUrl;
        info.allowType = p.allowType;
        return info;
    }

    /** Profiles of the accounts among userIDs that exist, in the order asked. */
    synchronized List<V2TIMUserFullInfo> usersInfo(List<String> userIDs) {
        if (userIDs == null || userIDs.isEmpty()) throw failure(ERR_INVALID_PARAMETERS, "invalid params: userIDList");
        List<V2TIMUserFullInfo> out = new ArrayList<>();
        for (String userID : userIDs) if (accounts.contains(userID)) out.add(userInfo(userID));
        return out;
    }

    /** null leaves a field as it is. */
    synchronized void setProfile(String userID, String nickName, String faceUrl, Integer allowType) {
        if (allowType != null && (allowType < V2TIMUserFullInfo.V2TIM_FRIEND_ALLOW_ANY
                || allowType > V2TIMUserFullInfo.V2TIM_FRIEND_DENY_ANY)) {
            throw failure(ERR_INVALID_PARAMETERS, "invalid params: allowType");
        }
        Profile p = profiles.computeIfAbsent(requireAccount(userID), k -> new Profile());
        if (nickName != null) p.nickName = nickName;
        if (faceUrl != null) p.faceUrl = faceUrl;
        if (allowType != null) p.allowType = allowType;
    }

    // ---- friendship ----

    private Map<String, String> friendsOf(String account) {
        return friends.computeIfAbsent(account, k -> new LinkedHashMap<>());
    }

    private Set<String> blackListOf(String account) {
        return blackLists.computeIfAbsent(account, k -> new LinkedHashSet<>());
    }

    private V2TIMFriendInfo friendInfo(String account, String userID) {
        V2TIMFriendInfo f = new V2TIMFriendInfo();
        f.userID = userID;
        String remark = friendsOf(account).get(userID);
        f.friendRemark = blank(remark) ? null : remark;
        f.userProfile = userInfo(userID);
        return f;
    }

    private static V2TIMFriendOperationResult result(int code, String info) {
        V2TIMFriendOperationResult r = new V2TIMFriendOperationResult();
        r.resultCode = code;
        r.resultInfo = info;
        return r;
    }

    /** Both become each other's friends; requests between them are answered by it. */
    private void befriend(String a, String b, String remarkOfBByA, String remarkOfAByB) {
        friendsOf(a).put(b, remarkOfBByA == null ? "" : remarkOfBByA);
        friendsOf(b).put(a, remarkOfAByB == null ? "" : remarkOfAByB);
        friendRequests.removeIf(r -> (r.from.equals(a) && r.to.equals(b)) || (r.from.equals(b) && r.to.equals(a)));
    }

    /**
     * account asks userID to be friends. The result code says what happened: 0 friends now (userID
     * lets anyone add it), 30539 a request waits for userID's answer, 30515 already friends, 30516
     * userID lets nobody add it, 30525 one of them has blocked the other.
     */
    synchronized V2TIMFriendOperationResult addFriend(String account, String userID, String wording, String source, String remark) {
        requireAccount(userID);
        if (userID.equals(account)) throw failure(ERR_INVALID_PARAMETERS, "invalid params: cannot add yourself");
        if (friendsOf(account).containsKey(userID)) {
            return result(FRIEND_RESULT_ALREADY_FRIENDS, "你们已经是好友");
        }
        if (blackListOf(account).contains(userID)) {
            return result(FRIEND_RESULT_IN_BLACKLIST, "对方在你的黑名单中，请先移出黑名单");
        }
        if (blackListOf(userID).contains(account)) {
            return result(FRIEND_RESULT_IN_BLACKLIST, "对方已将你拉黑，无法添加好友");
        }
        int allowType = profileOf(userID).allowType;
        if (allowType == V2TIMUserFullInfo.V2TIM_FRIEND_DENY_ANY) {
            return result(FRIEND_RESULT_DENY_ANY, "对方不允许任何人添加好友");
        }
        if (allowType == V2TIMUserFullInfo.V2TIM_FRIEND_ALLOW_ANY) {
            befriend(account, userID, remark, "");
            return result(0, "");
        }
        friendRequests.removeIf(r -> r.from.equals(account) && r.to.equals(userID));
        friendRequests.add(new FriendRequest(account, userID, wording, source, remark, nowSeconds()));
        return result(FRIEND_RESULT_PENDING, "等待对方验证");
    }

    private FriendRequest requestFrom(String from, String to) {
        for (FriendRequest r : friendRequests) if (r.from.equals(from) && r.to.equals(to)) return r;
        throw failure(ERR_SVR_FRIENDSHIP_INVALID, "no friend request from " + from);
    }

    /** account agrees to the request from fromUserID: they are friends, both ways. */
    synchronized void acceptFriendRequest(String account, String fromUserID) {
        FriendRequest r = requestFrom(fromUserID, account);
        befriend(r.from, account, r.remark, "");
    }

    synchronized void refuseFriendRequest(String account, String fromUserID) {
        friendRequests.remove(requestFrom(fromUserID, account));
    }

    /** Requests to account (COME_IN) and from it (SEND_OUT), oldest first. */
    synchronized List<V2TIMFriendApplication> friendApplications(String account) {
        List<V2TIMFriendApplication> out = new ArrayList<>();
        for (FriendRequest r : friendRequests) {
            boolean in = r.to.equals(account);
            if (!in && !r.from.equals(account)) continue;
            V2TIMFriendApplication a = new V2TIMFriendApplication();
            a.userID = in ? r.from : r.to;
            a.nickname = profileOf(a.userID).nickName;
            a.addTime = r.addTime;
            a.addWording = r.wording;
            a.addSource = r.source;
            a.type = in ? V2TIMFriendApplication.V2TIM_FRIEND_APPLICATION_COME_IN
                    : V2TIMFriendApplication.V2TIM_FRIEND_APPLICATION_SEND_OUT;
            out.add(a);
        }
        return out;
    }

    synchronized List<V2TIMFriendInfo> friendList(String account) {
        List<V2TIMFriendInfo> out = new ArrayList<>();
        for (String userID : friendsOf(account).keySet()) out.add(friendInfo(account, userID));
        return out;
    }

    /** both: the friendship ends for the other side too; otherwise only account drops it. */
    synchronized List<V2TIMFriendOperationResult> deleteFriends(String account, List<String> userIDs, boolean both) {
        if (userIDs == null || userIDs.isEmpty()) throw failure(ERR_INVALID_PARAMETERS, "invalid params: userIDList");
        List<V2TIMFriendOperationResult> out = new ArrayList<>();
        for (String userID : userIDs) {
            if (friendsOf(account).remove(userID) == null) {
                out.add(result(ERR_SVR_FRIENDSHIP_INVALID, "not a friend"));
                continue;
            }
            if (both) friendsOf(userID).remove(account);
            out.add(result(0, ""));
        }
        return out;
    }

    synchronized void setFriendRemark(String account, String userID, String remark) {
        if (!friendsOf(account).containsKey(userID)) throw failure(ERR_SVR_FRIENDSHIP_INVALID, "not a friend: " + userID);
        friendsOf(account).put(userID, remark == null ? "" : remark);
    }

    synchronized List<V2TIMFriendOperationResult> addToBlackList(String account, List<String> userIDs) {
        if (userIDs == null || userIDs.isEmpty()) throw failure(ERR_INVALID_PARAMETERS, "invalid params: userIDList");
        List<V2TIMFriendOperationResult> out = new ArrayList<>();
        for (String userID : userIDs) {
            if (!accounts.contains(userID) || userID.equals(account)) {
                out.add(result(ERR_SVR_FRIENDSHIP_INVALID, "invalid userID"));
                continue;
            }
            blackListOf(account).add(userID);
            out.add(result(0, ""));
        }
        return out;
    }

    synchronized List<V2TIMFriendOperationResult> removeFromBlackList(String account, List<String> userIDs) {
        if (userIDs == null || userIDs.isEmpty()) throw failure(ERR_INVALID_PARAMETERS, "invalid params: userIDList");
        List<V2TIMFriendOperationResult> out = new ArrayList<>();
        for (String userID : userIDs) {
            boolean was = blackListOf(account).remove(userID);
            out.add(result(was ? 0 : ERR_SVR_FRIENDSHIP_INVALID, was ? "" : "not in the blacklist"));
        }
        return out;
    }

    synchronized List<V2TIMFriendInfo> blackList(String account) {
        List<V2TIMFriendInfo> out = new ArrayList<>();
        for (String userID : blackListOf(account)) out.add(friendInfo(account, userID));
        return out;
    }

    // ---- group creation ----

    /** owner creates a group with the given members; a blank groupID gets one made up. Returns the groupID. */
    synchronized String createGroup(String owner, String groupType, String groupID, String groupName, List<String> memberIDs) {
        if (blank(groupName)) throw failure(ERR_INVALID_PARAMETERS, "invalid params: groupName");
        // A made-up ID is @TGS# plus a running counter, so IDs come out as @TGS#1, @TGS#2 and so
        // on, and reset does not set the counter back. The real service's generated IDs share the
        // prefix but not this sequence.
        String id = blank(groupID) ? "@TGS#" + (++lastGroupNumber) : groupID;
        if (groups.containsKey(id)) throw failure(ERR_SVR_GROUP_ID_IN_USE, "group id in use: " + id);
        if (memberIDs != null) for (String userID : memberIDs) requireAccount(userID);
        Group g = new Group(id);
        g.groupType = groupType;
        g.groupName = groupName;
        Member self = new Member(owner);
        self.role = V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER;
        g.members.put(owner, self);
        if (memberIDs != null) for (String userID : memberIDs) g.members.putIfAbsent(userID, new Member(userID));
        groups.put(id, g);
        return id;
    }

    synchronized List<V2TIMGroupInfo> joinedGroups(String account) {
        List<V2TIMGroupInfo> out = new ArrayList<>();
        for (Group g : groups.values()) {
            if (!g.members.containsKey(account)) continue;
            V2TIMGroupInfo info = new V2TIMGroupInfo();
            info.setGroupID(g.groupID);
            info.setGroupType(g.groupType);
            info.setGroupName(g.groupName);
            out.add(info);
        }
        return out;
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
        clearedThrough.clear();
        profiles.clear();
        friends.clear();
        blackLists.clear();
        friendRequests.clear();
        readThrough.clear();
        files.clear();
        loginUser = null;
    }
}
