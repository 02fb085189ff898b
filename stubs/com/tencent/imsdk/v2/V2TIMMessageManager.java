// Stand-in for the Tencent IM SDK class V2TIMMessageManager, written for this project.
package com.tencent.imsdk.v2;

/**
 * Builds messages locally with their element set, and passes sending, history, search, receipt and
 * receive-option calls to the shared V2TIMCloud, which answers through the given callback.
 */
public class V2TIMMessageManager {
    V2TIMMessageManager() {
    }

    public void addAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        V2TIMCloud cloud = V2TIMCloud.get();
        synchronized (cloud) {
            if (listener != null && !cloud.deviceMsgListeners.contains(listener)) cloud.deviceMsgListeners.add(listener);
        }
    }

    public V2TIMMessage createCustomMessage(byte[] data, String description, byte[] extension) {
        V2TIMMessage m = new V2TIMMessage();
        m.elemType = V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM;
        m.customElem = new V2TIMCustomElem();
        m.customElem.data = data;
        m.customElem.description = description;
        m.customElem.extension = extension == null ? null : new String(extension, java.nio.charset.StandardCharsets.UTF_8);
        return m;
    }

    public V2TIMMessage createTextMessage(String text) {
        V2TIMMessage m = new V2TIMMessage();
        m.elemType = V2TIMMessage.V2TIM_ELEM_TYPE_TEXT;
        m.textElem = new V2TIMTextElem();
        m.textElem.text = text;
        return m;
    }

    /** A group text that @-mentions the given members. */
    public V2TIMMessage createTextAtMessage(String text, java.util.List<String> atUserList) {
        V2TIMMessage m = createTextMessage(text);
        if (atUserList != null) m.groupAtUserList = new java.util.ArrayList<>(atUserList);
        return m;
    }

    public V2TIMMessage createImageMessage(String imagePath) {
        V2TIMMessage m = new V2TIMMessage();
        m.elemType = V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE;
        m.imageElem = new V2TIMImageElem();
        m.imageElem.path = imagePath;
        return m;
    }

    public V2TIMMessage createVideoMessage(String videoFilePath, String type, int duration, String snapshotPath) {
        V2TIMMessage m = new V2TIMMessage();
        m.elemType = V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO;
        m.videoElem = new V2TIMVideoElem();
        m.videoElem.videoPath = videoFilePath;
        m.videoElem.videoType = type;
        m.videoElem.duration = duration;
        m.videoElem.snapshotPath = snapshotPath;
        return m;
    }

    public V2TIMMessage createSoundMessage(String soundPath, int duration) {
        V2TIMMessage m = new V2TIMMessage();
        m.elemType = V2TIMMessage.V2TIM_ELEM_TYPE_SOUND;
        m.soundElem = new V2TIMSoundElem();
        m.soundElem.path = soundPath;
        m.soundElem.duration = duration;
        return m;
    }

    public V2TIMMessage createFileMessage(String filePath, String fileName) {
        V2TIMMessage m = new V2TIMMessage();
        m.elemType = V2TIMMessage.V2TIM_ELEM_TYPE_FILE;
        m.fileElem = new V2TIMFileElem();
        m.fileElem.path = filePath;
        m.fileElem.fileName = fileName;
        m.fileElem.fileSize = new java.io.File(filePath).length();
        return m;
    }

    /** A new message carrying the same content as msg, to send elsewhere. */
    public V2TIMMessage createForwardMessage(V2TIMMessage msg) {
        V2TIMMessage m = new V2TIMMessage();
        m.elemType = msg.elemType;
        m.cloudCustomData = msg.cloudCustomData;
        m.textElem = msg.textElem;
        m.customElem = msg.customElem;
        m.fileElem = msg.fileElem;
        m.imageElem = msg.imageElem;
        m.videoElem = msg.videoElem;
        m.soundElem = msg.soundElem;
        m.mergerElem = msg.mergerElem;
        return m;
    }

    /** One message holding the given ones as a record (nested records add a layer each). */
    public V2TIMMessage createMergerMessage(java.util.List<V2TIMMessage> messageList, String title,
                                           java.util.List<String> abstractList, String compatibleText) {
        // compatibleText is not stored here, whereas the SDK keeps it as the text shown by clients
        // that cannot display merged records.
        if (messageList == null || messageList.isEmpty()) return null;
        V2TIMMessage m = new V2TIMMessage();
        m.elemType = V2TIMMessage.V2TIM_ELEM_TYPE_MERGER;
        m.mergerElem = new V2TIMMergerElem();
        m.mergerElem.title = title;
        if (abstractList != null) m.mergerElem.abstractList = new java.util.ArrayList<>(abstractList);
        for (V2TIMMessage child : messageList) {
            m.mergerElem.messages.add(child.viewedBy(child.sender == null ? "" : child.sender));
            if (child.mergerElem != null) m.mergerElem.layers = Math.max(m.mergerElem.layers, child.mergerElem.layers + 1);
        }
        return m;
    }

    public void searchLocalMessages(V2TIMMessageSearchParam searchParam, V2TIMValueCallback<V2TIMMessageSearchResult> callback) {
        search(searchParam, searchParam.pageIndex * searchParam.pageSize, false, callback);
    }

    public void searchCloudMessages(V2TIMMessageSearchParam searchParam, V2TIMValueCallback<V2TIMMessageSearchResult> callback) {
        // The cursor here is a decimal offset; in the SDK it is an opaque string returned by the
        // previous cloud search.
        int from = searchParam.searchCursor.isEmpty() ? 0 : Integer.parseInt(searchParam.searchCursor);
        search(searchParam, from, true, callback);
    }

    private void search(V2TIMMessageSearchParam param, int from, boolean cloudCursor,
                        V2TIMValueCallback<V2TIMMessageSearchResult> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.succeed(callback, cloud.search(cloud.requireLogin(), param.conversationID, param.keywordList, from, param.pageSize, cloudCursor));
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    public void getC2CHistoryMessageList(String userID, int count, V2TIMMessage lastMsg,
                                         V2TIMValueCallback<java.util.List<V2TIMMessage>> callback) {
        history("c2c_" + userID, count, lastMsg, callback);
    }

    public void getGroupHistoryMessageList(String groupID, int count, V2TIMMessage lastMsg,
                                           V2TIMValueCallback<java.util.List<V2TIMMessage>> callback) {
        history("group_" + groupID, count, lastMsg, callback);
    }

    private void history(String conversationID, int count, V2TIMMessage lastMsg,
                         V2TIMValueCallback<java.util.List<V2TIMMessage>> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.succeed(callback, cloud.history(cloud.requireLogin(), conversationID, count, lastMsg));
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    public void findMessages(java.util.List<String> messageIDList, V2TIMValueCallback<java.util.List<V2TIMMessage>> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.succeed(callback, cloud.findMessages(cloud.requireLogin(), messageIDList));
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    public void revokeMessage(V2TIMMessage msg, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.revoke(cloud.requireLogin(), msg.msgID);
            cloud.succeed(callback);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    /** Marks the messages' conversations read, which sends their senders read receipts. */
    public void sendMessageReadReceipts(java.util.List<V2TIMMessage> messageList, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            String self = cloud.requireLogin();
            for (V2TIMMessage m : messageList) cloud.markRead(self, m.groupID != null ? "group_" + m.groupID : "c2c_" + m.userID);
            cloud.succeed(callback);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    public void getMessageReadReceipts(java.util.List<V2TIMMessage> messageList,
                                       V2TIMValueCallback<java.util.List<V2TIMMessageReceipt>> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            java.util.List<String> ids = new java.util.ArrayList<>();
            for (V2TIMMessage m : messageList) ids.add(m.msgID);
            cloud.succeed(callback, cloud.receipts(cloud.requireLogin(), ids));
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    /** Sends to receiver (one-to-one) or groupID; the callback gets the sent message. */
    public String sendMessage(V2TIMMessage message, String receiver, String groupID, int priority,
                              boolean onlineUserOnly, V2TIMOfflinePushInfo offlinePushInfo,
                              V2TIMSendCallback<V2TIMMessage> callback) {
        // priority, onlineUserOnly and offlinePushInfo are ignored here; the SDK uses them for
        // delivery priority, online-only sending and offline push.
        V2TIMCloud cloud = V2TIMCloud.get();
        message.sender = cloud.loginUser;
        message.self = true;
        message.userID = groupID == null ? receiver : null;
        message.groupID = groupID;
        try {
            V2TIMMessage sent = cloud.send(cloud.requireLogin(), message, receiver, groupID);
            // Progress is reported as a fixed 50 and then 100 here, not as the real upload
            // progress of media that the SDK reports.
            if (callback != null) cloud.post(() -> callback.onProgress(50));
            if (callback != null) cloud.post(() -> callback.onProgress(100));
            cloud.succeed(callback, sent);
            return sent.msgID;
        } catch (V2TIMStandInCloud.Failure f) {
            message.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL;
            cloud.fail(callback, f);
            return null;
        }
    }

    /** opt 2 = receive without notification (muted), 0 = receive and notify. */
    public void setC2CReceiveMessageOpt(java.util.List<String> userIDList, int opt, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.setC2CReceiveOpt(cloud.requireLogin(), userIDList, opt);
            cloud.succeed(callback);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    /** Receive options of the logged-in account's one-to-one conversations, one per user asked. */
    public void getC2CReceiveMessageOpt(java.util.List<String> userIDList,
                                        V2TIMValueCallback<java.util.List<V2TIMReceiveMessageOptInfo>> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            String self = cloud.requireLogin();
            java.util.List<V2TIMReceiveMessageOptInfo> out = new java.util.ArrayList<>();
            for (String userID : userIDList) {
                V2TIMReceiveMessageOptInfo info = new V2TIMReceiveMessageOptInfo();
                info.c2CReceiveMessageOpt = cloud.conversation(self, "c2c_" + userID).recvOpt;
                out.add(info);
            }
            cloud.succeed(callback, out);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    /** opt 2 = receive without notification (do not disturb), 0 = receive and notify. */
    public void setGroupReceiveMessageOpt(String groupID, int opt, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.setGroupReceiveOpt(cloud.requireLogin(), groupID, opt);
            cloud.succeed(callback);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }
}
