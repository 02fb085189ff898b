// Stand-in for the Tencent IM SDK class V2TIMGroupMemberFullInfo, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberFullInfo extends V2TIMGroupMemberInfo {
    int role;
    /** Seconds since the epoch until which the member may not speak; 0 = not muted. */
    long muteUntil;

    V2TIMGroupMemberFullInfo() {
    }

    public int getRole() {
        return role;
    }

    public long getMuteUntil() {
        return muteUntil;
    }
}
