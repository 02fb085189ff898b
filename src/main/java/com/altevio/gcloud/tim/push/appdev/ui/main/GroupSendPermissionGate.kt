/*
 * Filters group-change callbacks by group id. When the id matches, it passes the chat's captured
 * Compose state holders to applyGroupSendPermission, along with the group flag and peer id.
 * Because the class is a suspend (String) -> Unit, an instance can be registered wherever such a
 * callback is expected.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tencent.imsdk.v2.V2TIMMessage

// Re-applies the send permission when the changed group is the one shown in this chat.
internal class GroupSendPermissionGate(
    private val groupId: String,
    private val isGroup: Boolean,
    private val peerId: String,
    private val selectedMsgIds: SnapshotStateList<String>,
    private val groupSendBlocked: MutableState<Boolean>,
    private val groupSendBlockedHint: MutableState<String>,
    private val multiSelectMode: MutableState<Boolean>,
    private val showEmoji: MutableState<Boolean>,
    private val showMorePanel: MutableState<Boolean>,
    private val voiceInputMode: MutableState<Boolean>,
    private val quoteTarget: MutableState<V2TIMMessage?>,
) : suspend (String) -> Unit {
    override suspend fun invoke(gid: String) {
        // Any other group id returns without touching state, so this chat ignores changes made to
        // other groups.
        if (gid != groupId) return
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
}
