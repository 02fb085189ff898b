package com.altevio.gcloud.tim.push.appdev.ui.main

import com.tencent.imsdk.v2.V2TIMFriendInfo

internal class FriendChatClick(
    val onOpenChat: (String, String, Boolean) -> Unit,
    val friend: V2TIMFriendInfo,
    val name: String?,
) : () -> Unit {
    /**
     * Throws if name is null; false marks the chat as not a group.
     */
    override fun invoke() {
        // One-to-one chats use the "c2c_" conversation id prefix
        onOpenChat("c2c_" + friend.userID, name!!, false)
    }
}
