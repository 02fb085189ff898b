// Stand-in for the Tencent IM SDK class V2TIMUserFullInfo, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMUserFullInfo {
    public static final int V2TIM_FRIEND_ALLOW_ANY = 0;
    public static final int V2TIM_FRIEND_NEED_CONFIRM = 1;
    public static final int V2TIM_FRIEND_DENY_ANY = 2;

    String userID;
    String nickName;
    String faceUrl;
    int allowType = V2TIM_FRIEND_NEED_CONFIRM;

    /** Whether setSelfInfo changes the field: only the ones set. */
    boolean hasNickName, hasFaceUrl, hasAllowType;

    public V2TIMUserFullInfo() {
    }

    public void setNickname(String nickName) {
        this.nickName = nickName;
        hasNickName = true;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
        hasFaceUrl = true;
    }

    public void setAllowType(int allowType) {
        this.allowType = allowType;
        hasAllowType = true;
    }

    public String getUserID() {
        return userID;
    }

    public String getNickName() {
        return nickName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    /** Who may add this user as a friend: V2TIM_FRIEND_ALLOW_ANY, _NEED_CONFIRM or _DENY_ANY. */
    public int getAllowType() {
        return allowType;
    }
}
