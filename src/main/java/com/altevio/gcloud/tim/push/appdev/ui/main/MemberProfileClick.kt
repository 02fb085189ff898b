/*
 * Click handler that opens a message sender's profile through onOpenFriendDetail. In a one-to-one
 * chat it opens the profile at once, using the conversation title as the name. In a group it
 * launches MemberProfileClickCoroutine on scope, which checks the sender's role and the group's
 * access setting before it opens anything.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context

import androidx.compose.runtime.MutableState

import com.tencent.imsdk.v2.V2TIMMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MemberProfileClick(
    private val msg: V2TIMMessage,
    private val peerId: String,
    private val isGroup: Boolean,
    private val onOpenFriendDetail: ((String, String) -> Unit)?,
    private val decodedTitle: String?,
    private val scope: CoroutineScope,
    private val multiSelectMode: MutableState<Boolean>,
    private val context: Context,
    private val groupMemberRoleMap: MutableState<Map<String, Int>>,
    private val groupProfileAccess: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Does nothing while messages are being multi-selected or when the message is the user's
        // own.
        if (multiSelectMode.value || msg.isSelf) return
        // A null or blank sender falls back to peerId; for example, a sender of "" gives peerId.
        val uid = msg.sender?.takeIf { it.isNotBlank() } ?: peerId
        if (!isGroup) {
            // decodedTitle must be non-null on this path, because the !! throws otherwise.
            onOpenFriendDetail?.invoke(uid, decodedTitle!!)
        } else {
            scope.launch {
                MemberProfileClickCoroutine(uid, onOpenFriendDetail, msg, context, groupMemberRoleMap, peerId, groupProfileAccess).invoke()
            }
        }
    }
}
