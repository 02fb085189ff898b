// Stand-in for the Tencent IM SDK class V2TIMCreateGroupMemberInfo, written for this project.
package com.tencent.imsdk.v2;

/** A member to put in a group as it is created. */
public class V2TIMCreateGroupMemberInfo {
    String userID;

    public V2TIMCreateGroupMemberInfo() {
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
}
