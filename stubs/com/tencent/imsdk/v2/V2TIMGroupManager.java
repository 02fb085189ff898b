// Stand-in for the Tencent IM SDK class V2TIMGroupManager, written for this project.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class V2TIMGroupManager {
    V2TIMGroupManager() {
    }

    /** The logged-in account becomes the owner; the callback gets the groupID. */
    public void createGroup(V2TIMGroupInfo info, List<V2TIMCreateGroupMemberInfo> memberList, V2TIMValueCallback<String> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            if (info == null) throw V2TIMCloud.failure(V2TIMCloud.ERR_INVALID_PARAMETERS, "invalid params: info");
            List<String> members = new ArrayList<>();
            if (memberList != null) for (V2TIMCreateGroupMemberInfo m : memberList) members.add(m.userID);
            cloud.succeed(callback, cloud.createGroup(cloud.requireLogin(), info.getGroupType(), info.getGroupID(),
                    info.getGroupName(), members));
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    public void getJoinedGroupList(V2TIMValueCallback<List<V2TIMGroupInfo>> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.succeed(callback, cloud.joinedGroups(cloud.requireLogin()));
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    /** role: V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN or _MEMBER; only the owner may change it. */
    public void setGroupMemberRole(String groupID, String userID, int role, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            synchronized (cloud) {
                cloud.setGroupMemberRole(cloud.requireLogin(), groupID, userID, role);
            }
            cloud.succeed(callback);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    /** seconds = 0 lifts the mute. */
    public void muteGroupMember(String groupID, String userID, int seconds, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            synchronized (cloud) {
                cloud.muteGroupMember(cloud.requireLogin(), groupID, userID, seconds);
            }
            cloud.succeed(callback);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    /** Replaces all of the group's attributes. */
    public void initGroupAttributes(String groupID, HashMap<String, String> attributes, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            synchronized (cloud) {
                cloud.initGroupAttributes(cloud.requireLogin(), groupID, attributes);
            }
            cloud.succeed(callback);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    /** Every member at once (nextSeq 0: nothing follows); filter is ignored. */
    public void getGroupMemberList(String groupID, int filter, long nextSeq, V2TIMValueCallback<V2TIMGroupMemberInfoResult> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.succeed(callback, cloud.groupMembers(cloud.requireLogin(), groupID));
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    /** The attributes named in keys; null or empty keys: all of them. */
    public void getGroupAttributes(String groupID, List<String> keys, V2TIMValueCallback<Map<String, String>> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.succeed(callback, cloud.groupAttributes(cloud.requireLogin(), groupID, keys));
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    /** Adds or replaces the given attributes, keeping the others. */
    public void setGroupAttributes(String groupID, HashMap<String, String> attributes, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.setGroupAttributes(cloud.requireLogin(), groupID, attributes);
            cloud.succeed(callback);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }
}
