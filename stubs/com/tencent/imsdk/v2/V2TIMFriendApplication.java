// Stand-in for the Tencent IM SDK class V2TIMFriendApplication, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMFriendApplication {
    public static final int V2TIM_FRIEND_APPLICATION_COME_IN = 1;
    public static final int V2TIM_FRIEND_APPLICATION_SEND_OUT = 2;

    String userID;
    String nickname;
    /** Seconds since the epoch. */
    long addTime;
    String addWording;
    String addSource;
    int type;

    V2TIMFriendApplication() {
    }

    public String getUserID() {
        return userID;
    }

    public String getNickname() {
        return nickname;
    }

    public long getAddTime() {
        return addTime;
    }

    /** Never null: the app calls ifBlank on it. */
    public String getAddWording() {
        return addWording == null ? "" : addWording;
    }

    /** Never null: the app calls isNotBlank on it. */
    public String getAddSource() {
        return addSource == null ? "" : addSource;
    }

    public int getType() {
        return type;
    }
}
