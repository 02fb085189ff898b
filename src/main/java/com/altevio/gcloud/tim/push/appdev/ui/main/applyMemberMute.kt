/*
 * Lifts one member's mute through LinLanImManager. On success it posts a confirmation to message
 * and passes all the screen's state holders on to reloadGroupManage; on failure it only reports
 * the error text.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import kotlinx.coroutines.CoroutineScope

internal suspend fun applyMemberMute(
    groupId: String,
    member: V2TIMGroupMemberFullInfo,
    message: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    onBack: () -> Unit,
    selfRole: MutableIntState,
    members: SnapshotStateList<V2TIMGroupMemberFullInfo>,
    allMuted: MutableState<Boolean>,
    muteAdminAlso: MutableState<Boolean>,
    profileAccess: MutableState<Boolean>,
    voiceCall: MutableState<Boolean>,
    videoCall: MutableState<Boolean>
) {
    // runCatching turns any exception from the call into the failure branch, so nothing is thrown
    // to the caller; only member.userID is read from member.
    runCatching {
        // A mute duration of 0 seconds lifts the mute
        LinLanImManager.muteGroupMember(groupId, member.userID, 0)
    }.onSuccess {
        message.value = "已解除禁言"
        // The reload runs only when the unmute call returned without throwing.
        reloadGroupManage(
            scope,
            context,
            onBack,
            groupId,
            selfRole,
            members,
            allMuted,
            muteAdminAlso,
            profileAccess,
            voiceCall,
            videoCall
        )
    }.onFailure {
        // Throwable.message may be null, which leaves message holding null.
        message.value = it.message
    }
}
