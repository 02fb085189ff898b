/*
 * Deletes a conversation and toasts either success or the failure's message, with a fallback text.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

internal suspend fun deleteConversationWithToast(
    conversationID: String?,
    context: Context,
) {
    // A null ID throws at !! inside runCatching, so it shows up as a failure toast.
    val result = runCatching { LinLanImManager.deleteConversation(conversationID!!) }
    if (result.isSuccess) {
        Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
    }
    result.exceptionOrNull()?.let {
        Toast.makeText(context, it.message ?: "删除失败", Toast.LENGTH_SHORT).show()
    }
}
