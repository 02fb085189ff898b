/*
 * Sends a single invite call for all selected userIds. On success it reports this, closes the
 * invite panel, clears the selection and refreshes the group's screen state through
 * reloadGroupDetail; most parameters only pass through to that reload.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo

import kotlinx.coroutines.CoroutineScope

// Invite the selected users, then reload the group details and member list.
internal suspend fun sendGroupInvites(groupId: String?, selectedInvite: SnapshotStateList<String>, message: MutableState<String?>, showInvite: MutableState<Boolean>, scope: CoroutineScope, members: SnapshotStateList<V2TIMGroupMemberFullInfo>, decodedTitle: String, groupName: MutableState<String>, faceUrl: MutableState<String?>, approveOpt: MutableIntState, addOpt: MutableIntState, selfRole: MutableIntState, selfNameCard: MutableState<String>, convId: String, pinned: MutableState<Boolean>, muted: MutableState<Boolean>) {
    // toList passes a separate copy of the selection, so clearing it below leaves the sent list
    // unchanged.
    runCatching { LinLanImManager.inviteUsersToGroup(groupId!!, selectedInvite.toList()) }
        .onSuccess {
            message.value = "已发送邀请"
            showInvite.value = false
            // The selection is cleared only on success, so a failed invite keeps the user's
            // choices for a retry.
            selectedInvite.clear()
            reloadGroupDetail(scope, members, groupId, decodedTitle, groupName, faceUrl, approveOpt, addOpt, selfRole, selfNameCard, convId, pinned, muted)
        }.onFailure { message.value = it.message }
}
