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

    /** Starts at nextSeq 0; the result's nextSeq continues, isFinished says it was the last page. */
    public void getConversationList(long nextSeq, int count, V2TIMValueCallback<V2TIMConversationResult> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.succeed(callback, cloud.conversationPage(cloud.requireLogin(), nextSeq, count));
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    public void pinConversation(String conversationID, boolean isPinned, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.pinConversation(cloud.requireLogin(), conversationID, isPinned);
            cloud.succeed(callback);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    /** Removes the conversation and its messages from the logged-in account's view. */
    public void deleteConversation(String conversationID, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.deleteConversation(cloud.requireLogin(), conversationID);
            cloud.succeed(callback);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    public void getTotalUnreadMessageCount(V2TIMValueCallback<Long> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.succeed(callback, cloud.totalUnread(cloud.requireLogin()));
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }

    /** The conversation is read through its last message (the stand-in ignores the two positions). */
    public void cleanConversationUnreadMessageCount(String conversationID, long cleanTimestamp, long cleanSequence, V2TIMCallback callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            cloud.markRead(cloud.requireLogin(), conversationID);
            cloud.succeed(callback);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }
}
