// Stand-in for the Tencent IM SDK class V2TIMMessageReceipt, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMMessageReceipt {
    String msgID;
    String userID;
    String groupID;
    boolean peerRead;
    /** Seconds since the epoch: a one-to-one peer has read everything sent up to then. */
    long timestamp;
    long readCount;
    long unreadCount;

    V2TIMMessageReceipt() {
    }

    public String getMsgID() {
        return msgID;
    }

    public String getUserID() {
        return userID;
    }

    public String getGroupID() {
        return groupID;
    }

    public boolean isPeerRead() {
        return peerRead;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getReadCount() {
        return readCount;
    }

    public long getUnreadCount() {
        return unreadCount;
    }
}
