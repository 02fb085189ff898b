/*
 * Toggles a message's pinned state when invoked as a menu callback. Group chats that have a group
 * ID call LinLanImManager in a coroutine, then call reloadGroupPins with cloudPins on success or
 * show a toast on failure. Other chats update pinStore directly under decodedConversationId. In
 * both cases the add-or-remove choice depends on whether the message ID is in pins, and clearing
 * menuMsg closes the menu.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.local.LinLanPinnedMessageStore
import com.altevio.gcloud.tim.push.appdev.data.local.PinnedMessage
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.im.LinLanQuoteHelper
import com.tencent.imsdk.v2.V2TIMMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PinToggleAction(
        private val msg: V2TIMMessage,
        private val context: Context,
        private val isGroup: Boolean,
        private val groupId: String?,
        private val scope: CoroutineScope,
        private val pins: List<PinnedMessage>,
        private val pinStore: LinLanPinnedMessageStore,
        private val decodedConversationId: String?,
        private val cloudPins: MutableState<List<PinnedMessage>>,
        private val menuMsg: MutableState<V2TIMMessage?>
) : () -> Unit {
    override fun invoke() {
        val msgId = msg.getMsgID().orEmpty()
        // A message with a null, empty or whitespace ID cannot be pinned, but the menu still
        // closes.
        if (msgId.isBlank()) {
            Toast.makeText(context, "消息暂不可置顶", Toast.LENGTH_SHORT).show()
            menuMsg.value = null
            return
        }
        // Built before branching so both add paths store the same preview and sender; it is not
        // used on removal.
        val pinned =
                PinnedMessage(
                        msgId = msgId,
                        summary = LinLanImManager.messagePreview(msg),
                        sender = LinLanQuoteHelper.senderName(msg)
                )
        // A group with a null or blank group ID falls through to the local store branch.
        if (isGroup && !groupId.isNullOrBlank()) {
            scope.launch {
                val alreadyPinned = pins.any { it.msgId == msgId }
                // runCatching turns an exception from either call into a toast instead of failing
                // the coroutine.
                runCatching {
                            if (alreadyPinned) {
                                LinLanImManager.removeGroupPinnedMessage(groupId, msgId)
                            } else {
                                LinLanImManager.addGroupPinnedMessage(groupId, pinned)
                            }
                        }
                        .onSuccess { reloadGroupPins(isGroup, groupId, cloudPins) }
                        .onFailure {
                            Toast.makeText(context, it.message ?: "设置置顶失败", Toast.LENGTH_SHORT)
                                    .show()
                        }
            }
        } else {
            if (pins.any { it.msgId == msgId }) {
                pinStore.remove(decodedConversationId!!, msgId)
            } else {
                pinStore.add(decodedConversationId!!, pinned)
            }
        }
        // Runs right after launch returns, so the menu closes before the group request finishes.
        menuMsg.value = null
    }
}
