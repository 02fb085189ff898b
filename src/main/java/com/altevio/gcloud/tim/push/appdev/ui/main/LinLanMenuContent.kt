/*
 * Supplies the dropdown menu items shown for one chat message. Copy and quote always appear;
 * revoke, pin, forward and multi-select appear only when their flags are set. The chat screen
 * passes in its shared Compose state (the open-menu message, quote target, message list, selection
 * and panel flags), and each item's click writes to that state so the screen recomposes. Actions
 * for copy, quote, revoke and pin are built by separate action objects, while forward and
 * multi-select are handled inline.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.altevio.gcloud.tim.push.appdev.data.local.LinLanPinnedMessageStore
import com.altevio.gcloud.tim.push.appdev.data.local.PinnedMessage
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMMessage
import kotlinx.coroutines.CoroutineScope

/**
 * LinLanChatScreen 中消息菜单 DropdownMenu 的菜单项内容。
 */
internal class LinLanMenuContent(
    private val context: Context,
    private val msg: V2TIMMessage,
    private val canRevoke: Boolean,
    private val scope: CoroutineScope,
    private val decodedConversationId: String,
    private val isGroup: Boolean,
    private val canPinMessage: Boolean,
    private val groupId: String,
    private val pins: List<PinnedMessage>,
    private val cloudPins: MutableState<List<PinnedMessage>>,
    private val pinStore: LinLanPinnedMessageStore,
    private val canShowForwardActions: Boolean,
    private val onForward: ((List<V2TIMMessage>, Boolean, String) -> Unit)?,
    private val msgId: String,
    private val menuMsg: MutableState<V2TIMMessage?>,
    private val quoteTarget: MutableState<V2TIMMessage?>,
    private val messages: SnapshotStateList<V2TIMMessage>,
    private val selectedMsgIds: SnapshotStateList<String>,
    private val multiSelectMode: MutableState<Boolean>,
    private val showEmoji: MutableState<Boolean>,
    private val showMorePanel: MutableState<Boolean>,
) {
    /**
     * Declared as an extension on ColumnScope, so it must be called from inside the menu's column
     * content, where DropdownMenuItem is placed.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        DropdownMenuItem(
            text = ComposableSingletonsMainScreens.copyMenuText,
            onClick = CopyMessageAction(context, msg, menuMsg),
        )
        DropdownMenuItem(
            text = ComposableSingletonsMainScreens.quoteMenuText,
            onClick = QuoteMessageAction(msg, quoteTarget, menuMsg),
        )
        if (canRevoke) {
            DropdownMenuItem(
                text = ComposableSingletonsMainScreens.revokeMenuText,
                onClick = RevokeMessageAction(
                    scope,
                    menuMsg,
                    msg,
                    messages,
                    decodedConversationId,
                    isGroup,
                    context,
                ),
            )
        }
        // The label comes from pinMessageLabel with the current pins, so the same item can show
        // pin or unpin depending on whether this message is already pinned.
        if (canPinMessage) {
            DropdownMenuItem(
                text = pinMessageLabel(pins, msg),
                onClick = pinMessageAction(
                    msg,
                    context,
                    isGroup,
                    groupId,
                    scope,
                    pins,
                    pinStore,
                    decodedConversationId,
                    cloudPins,
                    menuMsg,
                ),
            )
        }
        if (canShowForwardActions) {
            DropdownMenuItem(
                text = ComposableSingletonsMainScreens.forwardMenuText,
                onClick = {
                    menuMsg.value = null
                    if (!LinLanImManager.canForwardMessage(msg)) {
                        Toast.makeText(context, "该消息无法转发", Toast.LENGTH_SHORT).show()
                        // Returns from the click lambda only, skipping the onForward call after
                        // the toast.
                        return@DropdownMenuItem
                    }
                    onForward?.invoke(listOf(msg), false, "")
                },
            )
        }
        // Besides turning multi-select on, the click hides the emoji and more panels so they do
        // not stay open during selection.
        if (canShowForwardActions) {
            DropdownMenuItem(
                text = ComposableSingletonsMainScreens.multiSelectMenuText,
                onClick = {
                    menuMsg.value = null
                    multiSelectMode.value = true
                    showEmoji.value = false
                    showMorePanel.value = false
                    if (msgId.isNotEmpty()) {
                        if (LinLanImManager.canForwardMessage(msg)) {
                            // Clearing first leaves exactly this one id selected, with no
                            // duplicates or leftovers from an earlier selection.
                            selectedMsgIds.clear()
                            selectedMsgIds.add(msgId)
                        }
                    }
                },
            )
        }
    }
}
