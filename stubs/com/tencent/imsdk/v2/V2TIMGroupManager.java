// Stand-in for the Tencent IM SDK class V2TIMGroupManager, written for this project.
package com.tencent.imsdk.v2;

import java.util.HashMap;

public class V2TIMGroupManager {
    V2TIMGroupManager() {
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
}
