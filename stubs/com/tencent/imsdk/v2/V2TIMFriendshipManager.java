// Stand-in for the Tencent IM SDK class V2TIMFriendshipManager, written for this project.
package com.tencent.imsdk.v2;

import java.util.List;

/** Friends, friend requests and the blacklist of the logged-in account. */
public class V2TIMFriendshipManager {
    /** acceptFriendApplication: agree, and add the applicant back (both become friends). */
    public static final int V2TIM_FRIEND_ACCEPT_AGREE_AND_ADD = 1;

    V2TIMFriendshipManager() {
    }

    public void getFriendList(V2TIMValueCallback<List<V2TIMFriendInfo>> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.succeed(callback, cloud.friendList(cloud.requireLogin()));
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    /** The result code says what happened (0 added, 30539 waiting for the other side, 30515 already friends, ...). */
    public void addFriend(V2TIMFriendAddApplication application, V2TIMValueCallback<V2TIMFriendOperationResult> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            if (application == null) throw V2TIMCloud.failure(V2TIMCloud.ERR_INVALID_PARAMETERS, "invalid params: application");
            cloud.succeed(callback, cloud.addFriend(cloud.requireLogin(), application.userID, application.addWording, null, null));
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    /** deleteType V2TIMFriendInfo.V2TIM_FRIEND_TYPE_BOTH ends the friendship for both sides, any other only for this account. */
    public void deleteFromFriendList(List<String> userIDList, int deleteType,
                                     V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.succeed(callback, cloud.deleteFriends(cloud.requireLogin(), userIDList,
                    deleteType == V2TIMFriendInfo.V2TIM_FRIEND_TYPE_BOTH));
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    /** Sets the remark of a friend (the only field of info the stand-in keeps). */
    public void setFriendInfo(V2TIMFriendInfo info, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            if (info == null) throw V2TIMCloud.failure(V2TIMCloud.ERR_INVALID_PARAMETERS, "invalid params: info");
            cloud.setFriendRemark(cloud.requireLogin(), info.userID, info.friendRemark);
            cloud.succeed(callback);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    public void getFriendApplicationList(V2TIMValueCallback<V2TIMFriendApplicationResult> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            V2TIMFriendApplicationResult result = new V2TIMFriendApplicationResult();
            result.friendApplicationList.addAll(cloud.friendApplications(cloud.requireLogin()));
            cloud.succeed(callback, result);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    public void acceptFriendApplication(V2TIMFriendApplication application, int responseType,
                                        V2TIMValueCallback<V2TIMFriendOperationResult> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            if (application == null) throw V2TIMCloud.failure(V2TIMCloud.ERR_INVALID_PARAMETERS, "invalid params: application");
            // responseType is not used here, so every accept is handled alike, unlike the SDK,
            // where it chooses between only agreeing and agreeing and adding the applicant back.
            cloud.acceptFriendRequest(cloud.requireLogin(), application.userID);
            // The callback gets a fresh result with code 0 and no info or userID, unlike the SDK,
            // which reports the applicant's userID and the outcome.
            cloud.succeed(callback, new V2TIMFriendOperationResult());
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    public void refuseFriendApplication(V2TIMFriendApplication application,
                                        V2TIMValueCallback<V2TIMFriendOperationResult> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            if (application == null) throw V2TIMCloud.failure(V2TIMCloud.ERR_INVALID_PARAMETERS, "invalid params: application");
            cloud.refuseFriendRequest(cloud.requireLogin(), application.userID);
            // As with accepting, the result is a fresh one with code 0 and no info or userID.
            cloud.succeed(callback, new V2TIMFriendOperationResult());
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    public void addToBlackList(List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.succeed(callback, cloud.addToBlackList(cloud.requireLogin(), userIDList));
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    public void deleteFromBlackList(List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.succeed(callback, cloud.removeFromBlackList(cloud.requireLogin(), userIDList));
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    public void getBlackList(V2TIMValueCallback<List<V2TIMFriendInfo>> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.succeed(callback, cloud.blackList(cloud.requireLogin()));
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }
}
