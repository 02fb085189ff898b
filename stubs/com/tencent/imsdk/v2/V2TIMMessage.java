// Stand-in for the Tencent IM SDK class V2TIMMessage, written for this project.
package com.tencent.imsdk.v2;

/**
 * Carries one message's addressing, sender details and content element; viewedBy produces a copy
 * whose userID and self flag fit the viewing account.
 */
public class V2TIMMessage {
    public static final int V2TIM_ELEM_TYPE_TEXT = 1;
    public static final int V2TIM_ELEM_TYPE_CUSTOM = 2;
    public static final int V2TIM_ELEM_TYPE_IMAGE = 3;
    public static final int V2TIM_ELEM_TYPE_SOUND = 4;
    public static final int V2TIM_ELEM_TYPE_VIDEO = 5;
    public static final int V2TIM_ELEM_TYPE_FILE = 6;
    public static final int V2TIM_ELEM_TYPE_LOCATION = 7;
    public static final int V2TIM_ELEM_TYPE_FACE = 8;
    public static final int V2TIM_ELEM_TYPE_GROUP_TIPS = 9;
    public static final int V2TIM_ELEM_TYPE_MERGER = 10;
    public static final int V2TIM_MSG_STATUS_SENDING = 1;
    public static final int V2TIM_MSG_STATUS_SEND_SUCC = 2;
    public static final int V2TIM_MSG_STATUS_SEND_FAIL = 3;
    public static final int V2TIM_MSG_STATUS_LOCAL_REVOKED = 6;

    String msgID;
    /** The one-to-one addressee as stored by the service (userID is the peer as the viewer sees it). */
    String receiver;
    String sender;
    /** Peer of a one-to-one message; null in a group message. */
    String userID;
    String groupID;
    String nickName;
    String friendRemark;
    String nameCard;
    String faceUrl;
    /** Seconds since the epoch. */
    long timestamp;
    long seq;
    int elemType;
    boolean self;
    boolean peerRead;
    String cloudCustomData;
    V2TIMTextElem textElem;
    V2TIMCustomElem customElem;
    V2TIMFileElem fileElem;
    V2TIMImageElem imageElem;
    V2TIMVideoElem videoElem;
    V2TIMSoundElem soundElem;
    V2TIMMergerElem mergerElem;
    java.util.List<String> groupAtUserList = new java.util.ArrayList<>();
    int status = V2TIM_MSG_STATUS_SENDING;
    /** Accounts of a group that have read this message (read receipts). */
    final java.util.Set<String> readBy = new java.util.HashSet<>();
    /** Set on the messages that record a signaling event. */
    V2TIMSignalingInfo signalingInfo;

    V2TIMMessage() {
    }

    /** The same message as the given account sees it. */
    V2TIMMessage viewedBy(String viewer) {
        V2TIMMessage m = new V2TIMMessage();
        m.msgID = msgID;
        m.sender = sender;
        m.receiver = receiver;
        m.groupID = groupID;
        m.userID = groupID == null ? (viewer.equals(sender) ? receiver : sender) : null;
        m.nickName = nickName;
        m.faceUrl = faceUrl;
        m.timestamp = timestamp;
        m.seq = seq;
        m.elemType = elemType;
        m.self = viewer.equals(sender);
        m.peerRead = peerRead;
        m.cloudCustomData = cloudCustomData;
        m.textElem = textElem;
        m.customElem = customElem;
        m.fileElem = fileElem;
        m.imageElem = imageElem;
        m.videoElem = videoElem;
        m.soundElem = soundElem;
        m.mergerElem = mergerElem;
        m.groupAtUserList = groupAtUserList;
        m.status = status;
        m.signalingInfo = signalingInfo;
        return m;
    }

    public String getMsgID() {
        return msgID;
    }

    public String getSender() {
        return sender;
    }

    public String getUserID() {
        return userID;
    }

    public String getGroupID() {
        return groupID;
    }

    public String getNickName() {
        return nickName;
    }

    public String getFriendRemark() {
        // viewedBy does not copy friendRemark or nameCard, so its copies return null here, whereas
        // the SDK fills them from the sender's remark and group name card.
        return friendRemark;
    }

    public String getNameCard() {
        return nameCard;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getSeq() {
        return seq;
    }

    public int getElemType() {
        return elemType;
    }

    public boolean isSelf() {
        return self;
    }

    public boolean isPeerRead() {
        return peerRead;
    }

    public String getCloudCustomData() {
        return cloudCustomData;
    }

    public void setCloudCustomData(String data) {
        cloudCustomData = data;
    }

    public V2TIMTextElem getTextElem() {
        return textElem;
    }

    public V2TIMCustomElem getCustomElem() {
        return customElem;
    }

    public V2TIMFileElem getFileElem() {
        return fileElem;
    }

    public V2TIMImageElem getImageElem() {
        return imageElem;
    }

    public V2TIMVideoElem getVideoElem() {
        return videoElem;
    }

    public V2TIMMergerElem getMergerElem() {
        return mergerElem;
    }

    public V2TIMSoundElem getSoundElem() {
        return soundElem;
    }

    public java.util.List<String> getGroupAtUserList() {
        return groupAtUserList;
    }

    public int getStatus() {
        return status;
    }
}
