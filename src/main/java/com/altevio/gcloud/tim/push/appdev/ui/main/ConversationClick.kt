/*
 * Click handler that opens a conversation's chat with its ID, a display name and a group flag.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import com.tencent.imsdk.v2.V2TIMConversation

internal class ConversationClick(
    val conv: V2TIMConversation,
    val onOpenChat: (String, String, Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val showName = conv.showName ?: conv.conversationID
        // Any type other than group is treated as one-to-one.
        val isGroup = conv.type == V2TIMConversation.V2TIM_GROUP
        onOpenChat(
            conv.conversationID,
            showName!!,
            isGroup,
        )
    }
}
