// Stand-in for the Tencent IM SDK class V2TIMMessageManager, written for this project.
package com.tencent.imsdk.v2;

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

    /** Sends to receiver (one-to-one) or groupID; the callback gets the sent message. */
    public String sendMessage(V2TIMMessage message, String receiver, String groupID, int priority,
                              boolean onlineUserOnly, V2TIMOfflinePushInfo offlinePushInfo,
                              V2TIMSendCallback<V2TIMMessage> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            V2TIMMessage sent = cloud.send(cloud.requireLogin(), message, receiver, groupID);
            if (callback != null) cloud.post(() -> callback.onProgress(100));
            cloud.succeed(callback, sent);
            return sent.msgID;
        } catch (V2TIMStandInCloud.Failure f) {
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
}
