// Stand-in for the Tencent IM SDK class V2TIMManager, written for this project.
package com.tencent.imsdk.v2;

import android.content.Context;

/**
 * Routes account, profile and group calls to one process-wide V2TIMCloud, which reports each
 * result through the given callback; each manager getter returns one shared instance.
 */
public class V2TIMManager {
    public static final int V2TIM_STATUS_LOGINED = 1;
    public static final int V2TIM_STATUS_LOGINING = 2;
    public static final int V2TIM_STATUS_LOGOUT = 3;

    private static final V2TIMManager INSTANCE = new V2TIMManager();
    private static final V2TIMMessageManager MESSAGE_MANAGER = new V2TIMMessageManager();
    private static final V2TIMGroupManager GROUP_MANAGER = new V2TIMGroupManager();
    private static final V2TIMSignalingManager SIGNALING_MANAGER = new V2TIMSignalingManager();
    private static final V2TIMConversationManager CONVERSATION_MANAGER = new V2TIMConversationManager();
    private static final V2TIMFriendshipManager FRIENDSHIP_MANAGER = new V2TIMFriendshipManager();

    V2TIMManager() {
    }

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    public static V2TIMMessageManager getMessageManager() {
        return MESSAGE_MANAGER;
    }

    public static V2TIMConversationManager getConversationManager() {
        return CONVERSATION_MANAGER;
    }

    public static V2TIMGroupManager getGroupManager() {
        return GROUP_MANAGER;
    }

    public static V2TIMSignalingManager getSignalingManager() {
        return SIGNALING_MANAGER;
    }

    public static V2TIMFriendshipManager getFriendshipManager() {
        return FRIENDSHIP_MANAGER;
    }

    /** Returns false for an sdkAppID that is not positive. */
    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config, V2TIMSDKListener listener) {
        // The config argument is ignored here, whereas the SDK applies it, for example its log
        // level.
        if (sdkAppID <= 0) return false;
        V2TIMCloud cloud = V2TIMCloud.get();
        synchronized (cloud) {
            cloud.initialized = true;
            cloud.sdkAppID = sdkAppID;
            cloud.sdkListener = listener;
        }
        return true;
    }

    public void unInitSDK() {
        V2TIMCloud cloud = V2TIMCloud.get();
        synchronized (cloud) {
            cloud.initialized = false;
            cloud.sdkListener = null;
            cloud.loginUser = null;
        }
    }

    public void login(String userID, String userSig, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        V2TIMSDKListener listener;
        try {
            synchronized (cloud) {
                cloud.login(userID, userSig);
                listener = cloud.sdkListener;
            }
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
            return;
        }
        if (listener != null) cloud.post(listener::onConnectSuccess);
        cloud.succeed(callback);
    }

    public void logout(V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        synchronized (cloud) {
            cloud.loginUser = null;
        }
        cloud.succeed(callback);
    }

    public String getLoginUser() {
        V2TIMCloud cloud = V2TIMCloud.get();
        synchronized (cloud) {
            return cloud.loginUser;
        }
    }

    /** Profiles of the users asked for that exist. */
    public void getUsersInfo(java.util.List<String> userIDList, V2TIMValueCallback<java.util.List<V2TIMUserFullInfo>> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.requireLogin();
            cloud.succeed(callback, cloud.usersInfo(userIDList));
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    /** Changes the logged-in user's profile fields that were set on info. */
    public void setSelfInfo(V2TIMUserFullInfo info, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            synchronized (cloud) {
                cloud.setProfile(cloud.requireLogin(), info.hasNickName ? info.nickName : null,
                        info.hasFaceUrl ? info.faceUrl : null, info.hasAllowType ? info.allowType : null);
            }
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
            return;
        }
        cloud.succeed(callback);
    }

    public int getLoginStatus() {
        // Only LOGINED or LOGOUT comes back here; the SDK also reports LOGINING while a login is
        // under way.
        return getLoginUser() == null ? V2TIM_STATUS_LOGOUT : V2TIM_STATUS_LOGINED;
    }

    public void quitGroup(String groupID, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.quit(cloud.requireLogin(), groupID);
            cloud.succeed(callback);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    /** The owner only. */
    public void dismissGroup(String groupID, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.dismiss(cloud.requireLogin(), groupID);
            cloud.succeed(callback);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }
}
