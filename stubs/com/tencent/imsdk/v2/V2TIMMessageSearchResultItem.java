// Stand-in for the Tencent IM SDK class V2TIMMessageSearchResultItem, written for this project.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMMessageSearchResultItem {
    String conversationID;
    int messageCount;
    final List<V2TIMMessage> messageList = new ArrayList<>();

    V2TIMMessageSearchResultItem() {
    }

    public String getConversationID() {
        return conversationID;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public List<V2TIMMessage> getMessageList() {
        return messageList;
    }
}
