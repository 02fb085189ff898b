/*
 * Revokes a message from the context menu. The menu closes at once, LinLanImManager.revokeMessage
 * runs in a coroutine, and the local message list changes only if the revoke succeeds. A failure
 * shows the exception message, or a fallback text when the message is null.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RevokeMessageAction(
    private val scope: CoroutineScope,
    private val menuMsg: MutableState<V2TIMMessage?>,
    private val msg: V2TIMMessage,
    private val messages: SnapshotStateList<V2TIMMessage>,
    private val decodedConversationId: String?,
    private val isGroup: Boolean,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        menuMsg.value = null
        scope.launch {
            runCatching { LinLanImManager.revokeMessage(msg) }.onSuccess {
                val targetMsgID = msg.getMsgID().orEmpty()
                // Own messages go through applyRevokedMessage; messages from
                // others are just removed from the list.
                if (msg.isSelf) {
                    // A null decodedConversationId is passed as an empty string.
                    applyRevokedMessage(messages, decodedConversationId.orEmpty(), isGroup, targetMsgID)
                } else {
                    // Only the first entry with the same ID is removed; if none matches, the list
                    // stays unchanged.
                    val i = messages.indexOfFirst { it.getMsgID() == targetMsgID }
                    if (i >= 0) messages.removeAt(i)
                }
            }.onFailure {
                Toast.makeText(context, it.message ?: "撤回失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
