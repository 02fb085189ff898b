// Part of the stand-in for the Tencent IM SDK, written for this project (not an SDK class): acting as other accounts.
package com.tencent.imsdk.v2;

import java.util.List;

/**
 * Public entry to the stand-in's in-process IM service, for tests and the start command. The app
 * runs as one account at a time; with this class a test acts as any other account, as if that
 * account were signed in on another device. Each call goes through the same service code that the
 * SDK facade (V2TIMManager and its managers) calls, so the app's logged-in account hears the
 * results through its own registered listeners. Acting as an account brings it into being, as a
 * first login would. Calls throw {@link Failure} with the SDK error code where the facade would
 * call onError. Listener events are posted to the Android main thread, like the SDK's.
 */
public final class V2TIMStandInCloud {
    /** An IM error: the code and message the SDK facade would pass to onError. */
    public static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int code;

        public Failure(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private V2TIMStandInCloud() {
    }

    private static V2TIMCloud cloud() {
        return V2TIMCloud.get();
    }

    /** userID signs in elsewhere: the account exists from now on. */
    public static void signIn(String userID) {
        cloud().signIn(userID);
    }

    public static boolean hasAccount(String userID) {
        V2TIMCloud c = cloud();
        synchronized (c) {
            return c.accounts.contains(userID);
        }
    }

    /** Events addressed to userID reach this listener too, whether or not the app is logged in as userID. */
    public static void addSignalingListener(String userID, V2TIMSignalingListener listener) {
        cloud().addRemoteSignalingListener(userID, listener);
    }

    public static void removeSignalingListener(String userID, V2TIMSignalingListener listener) {
        cloud().removeRemoteSignalingListener(userID, listener);
    }

    /** inviter invites invitee; returns the inviteID. timeoutSeconds 0 = no timeout. */
    public static String invite(String inviter, String invitee, String data, int timeoutSeconds) {
        V2TIMCloud c = cloud();
        synchronized (c) {
            c.signIn(inviter);
            return c.invite(inviter, invitee, data, timeoutSeconds);
        }
    }

    public static void accept(String invitee, String inviteID, String data) {
        answer(invitee, inviteID, data, true);
    }

    public static void reject(String invitee, String inviteID, String data) {
        answer(invitee, inviteID, data, false);
    }

    private static void answer(String invitee, String inviteID, String data, boolean accepted) {
        V2TIMCloud c = cloud();
        synchronized (c) {
            c.signIn(invitee);
            c.answer(invitee, inviteID, data, accepted);
        }
    }

    public static void cancel(String inviter, String inviteID, String data) {
        V2TIMCloud c = cloud();
        synchronized (c) {
            c.signIn(inviter);
            c.cancel(inviter, inviteID, data);
        }
    }

    /** The inviteIDs still waiting for invitee's answer, oldest first. */
    public static List<String> pendingInvitations(String invitee) {
        return cloud().pendingInvitationsFor(invitee);
    }

    /** sender, acting elsewhere, sends text to receiver; returns the msgID. */
    public static String sendText(String sender, String receiver, String text) {
        V2TIMMessage m = new V2TIMMessage();
        m.elemType = V2TIMMessage.V2TIM_ELEM_TYPE_TEXT;
        m.textElem = new V2TIMTextElem();
        m.textElem.text = text;
        V2TIMCloud c = cloud();
        synchronized (c) {
            c.signIn(sender);
            return c.send(sender, m, receiver, null).msgID;
        }
    }

    /** owner, acting elsewhere, creates a Public group with members; returns the groupID. */
    public static String createGroup(String owner, String name, List<String> members) {
        V2TIMCloud c = cloud();
        synchronized (c) {
            c.signIn(owner);
            return c.createGroup(owner, "Public", null, name, members);
        }
    }

    /** sender, acting elsewhere, sends text to the group; a muted sender gets a Failure. */
    public static String sendGroupText(String sender, String groupID, String text) {
        V2TIMMessage m = new V2TIMMessage();
        m.elemType = V2TIMMessage.V2TIM_ELEM_TYPE_TEXT;
        m.textElem = new V2TIMTextElem();
        m.textElem.text = text;
        V2TIMCloud c = cloud();
        synchronized (c) {
            c.signIn(sender);
            return c.send(sender, m, null, groupID).msgID;
        }
    }

    /**
     * userID, acting elsewhere, sets its own profile: a null field stays as it is. allowType is
     * V2TIMUserFullInfo.V2TIM_FRIEND_ALLOW_ANY, _NEED_CONFIRM (the default) or _DENY_ANY.
     */
    public static void setProfile(String userID, String nickName, Integer allowType) {
        V2TIMCloud c = cloud();
        synchronized (c) {
            c.signIn(userID);
            c.setProfile(userID, nickName, null, allowType);
        }
    }

    /** userID's nickname in its IM profile, as its own client shows it to others (null if it has none). */
    public static String nickName(String userID) {
        V2TIMCloud c = cloud();
        synchronized (c) {
            V2TIMCloud.Profile p = c.profiles.get(userID);
            return p == null ? null : p.nickName;
        }
    }

    /** from, acting elsewhere, asks to be to's friend; returns the SDK's result code (0, 30539, 30515, ...). */
    public static int addFriend(String from, String to, String wording) {
        V2TIMCloud c = cloud();
        synchronized (c) {
            c.signIn(from);
            return c.addFriend(from, to, wording, null, null).getResultCode();
        }
    }

    /** account, acting elsewhere, agrees to the friend request fromUserID sent it. */
    public static void acceptFriendApplication(String account, String fromUserID) {
        V2TIMCloud c = cloud();
        synchronized (c) {
            c.signIn(account);
            c.acceptFriendRequest(account, fromUserID);
        }
    }

    /** account, acting elsewhere, blocks userID. */
    public static void addToBlackList(String account, String userID) {
        V2TIMCloud c = cloud();
        synchronized (c) {
            c.signIn(account);
            c.addToBlackList(account, List.of(userID));
        }
    }

    /** The app client's UserSig runs out, as its validity period would end. */
    public static void expireUserSig() {
        cloud().expireLoginSig();
    }

    /**
     * Empties the service (accounts, invitations, groups, friends, profiles, listeners added here) and logs the app's
     * client out. initSDK state and the listeners the app registered stay.
     */
    public static void reset() {
        cloud().reset();
    }
}
