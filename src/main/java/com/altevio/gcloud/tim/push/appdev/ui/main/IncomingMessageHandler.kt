/*
 * Receives each new-message callback for the open chat and checks it against this conversation
 * before changing any UI state. Group tips refresh the composer's send permission. Revoked
 * messages and RTC signaling messages are dropped. Any other message is appended once, matched by
 * msgID, and if someone else sent it, it is reported as read.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMMessage

/** Imports incoming IM callbacks into the active chat thread and marks received messages as read. */
internal class IncomingMessageHandler(
    private val decodedConversationId: String?,
    private val isGroup: Boolean,
    private val messages: SnapshotStateList<V2TIMMessage>,
    private val peerId: String,
    private val selectedMsgIds: SnapshotStateList<String>,
    private val groupSendBlocked: MutableState<Boolean>,
    private val groupSendBlockedHint: MutableState<String>,
    private val multiSelectMode: MutableState<Boolean>,
    private val showEmoji: MutableState<Boolean>,
    private val showMorePanel: MutableState<Boolean>,
    private val voiceInputMode: MutableState<Boolean>,
    private val quoteTarget: MutableState<V2TIMMessage?>,
) : suspend (V2TIMMessage) -> Unit {
    override suspend fun invoke(message: V2TIMMessage) {
        // decodedConversationId must be non-null by now, or the !! throws. Messages that belong to
        // other conversations are ignored.
        if (!LinLanImManager.belongsToConversation(message, decodedConversationId!!, isGroup)) {
            return
        }
        // Group tips may change who is allowed to send, so refresh the composer state.
        if (isGroup && LinLanImManager.isGroupTipsMessage(message)) {
            // This runs before the hide checks below, so a tip still updates the permission state
            // even if that message is then dropped from the list.
            applyGroupSendPermission(
                isGroup,
                peerId,
                selectedMsgIds,
                groupSendBlocked,
                groupSendBlockedHint,
                multiSelectMode,
                showEmoji,
                showMorePanel,
                voiceInputMode,
                quoteTarget,
            )
        }
        if (LinLanImManager.shouldSilentlyHideRevokedMessage(message)) {
            return
        }
        if (LinLanImManager.shouldHideRtcSignalingInChat(message)) {
            return
        }
        // Deduplicates by msgID, so an already listed id is skipped. An incoming message with a
        // null msgID never matches anything and is always appended.
        if (messages.none { it.msgID != null && it.msgID == message.msgID }) {
            messages.add(message)
            // Only newly added messages from others are marked read, so a repeated callback for
            // the same msgID does not report the message read again.
            if (!message.isSelf) {
                LinLanImManager.markConversationRead(decodedConversationId!!, listOf(message))
            }
        }
    }
}
