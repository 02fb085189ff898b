/*
 * Unpins one message in a group through LinLanImManager, then reloads the group's pinned list into
 * cloudPins and reports the outcome with a toast.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.altevio.gcloud.tim.push.appdev.data.local.PinnedMessage
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

import kotlinx.coroutines.CoroutineScope

/** Removes a pinned group message and reloads the pinned list on success. */
private class UnpinMessageAction(
    private val groupId: String,
    private val pin: PinnedMessage,
    private val context: Context,
    private val isGroup: Boolean,
    private val cloudPins: MutableState<List<PinnedMessage>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching sends any exception from the remove call to the failure branch. There, the
        // toast shows the exception message, or a fixed text when the message is null, and no
        // reload happens.
        runCatching {
            LinLanImManager.removeGroupPinnedMessage(groupId, pin.msgId)
        }.onSuccess {
            reloadGroupPins(isGroup, groupId, cloudPins)
            // The success toast is shown only after the reload call returns.
            Toast.makeText(context, "已取消置顶", Toast.LENGTH_SHORT).show()
        }.onFailure { e ->
            Toast.makeText(context, e.message ?: "取消置顶失败", Toast.LENGTH_SHORT).show()
        }
    }
}
