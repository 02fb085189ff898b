// Stand-in for the Tencent IM SDK class V2TIMConversationManager, written for this project.
package com.tencent.imsdk.v2;

public class V2TIMConversationManager {
    V2TIMConversationManager() {
    }

    public void getConversation(String conversationID, V2TIMValueCallback<V2TIMConversation> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.succeed(callback, cloud.conversation(cloud.requireLogin(), conversationID));
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }
}
