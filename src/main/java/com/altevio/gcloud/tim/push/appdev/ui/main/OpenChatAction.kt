/*
 * Click handler that opens a one-to-one chat: the conversation id is "c2c_" plus the user's IM id,
 * and the group flag is false.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import com.altevio.gcloud.tim.push.appdev.data.model.SearchUserResult

private class OpenChatAction(
    private val onOpenChat: (conversationId: String, displayName: String, groupChat: Boolean) -> Unit,
    private val user: SearchUserResult
) : () -> Unit {
    override fun invoke() = openChat()

    private fun openChat() {
        onOpenChat("c2c_${user.imUserId}", user.displayName, false)
    }
}
