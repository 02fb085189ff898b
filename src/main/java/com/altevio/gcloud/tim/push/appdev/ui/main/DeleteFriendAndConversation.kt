/*
 * Removes a friend and then the conversation. It calls onDeleted only when both succeed, and
 * otherwise stores the error message.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

internal suspend fun deleteFriendAndConversation(
    userID: String,
    conversationID: String,
    onDeleted: () -> Unit,
    detailMessage: MutableState<String?>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    runCatching {
        LinLanImManager.deleteFriend(userID)
        // Runs only if deleteFriend returns without throwing.
        LinLanImManager.deleteConversation(conversationID)
    }.onSuccess { onDeleted() }
        .onFailure { detailMessage.value = it.message }
    // Runs after either outcome, so the confirmation closes even on failure.
    showDeleteConfirm.value = false
}
