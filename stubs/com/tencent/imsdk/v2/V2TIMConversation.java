// Stand-in for the Tencent IM SDK class V2TIMConversation, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMConversation {
    public static final int V2TIM_GROUP = 2;

    /** "c2c_<userID>" or "group_<groupID>". */
    String conversationID;
    String showName;
    int type;
    boolean pinned;
    /** 2 = receive without notification (muted). */
    int recvOpt;
    long orderKey;
    int unreadCount;
    V2TIMMessage lastMessage;
    String faceUrl;

    V2TIMConversation() {
    }

    public String getConversationID() {
        return conversationID;
    }

    public String getShowName() {
        return showName;
    }

    public int getType() {
        return type;
    }

    public boolean isPinned() {
        return pinned;
    }

    public int getRecvOpt() {
        return recvOpt;
    }

    public long getOrderKey() {
        return orderKey;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /** Null when the conversation has no message left. */
    public V2TIMMessage getLastMessage() {
        return lastMessage;
    }

    public String getFaceUrl() {
        return faceUrl;
    }
}
