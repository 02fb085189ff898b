/*
 * An object that acts as a no-argument click callback. Each call launches a coroutine in the given
 * scope that asks LinLanImManager to mute one member for muteSeconds. On success it posts a
 * confirmation text, hides the add-mute dialog and passes the shared Compose state holders to
 * reloadGroupManage so the screen refreshes. On failure it only writes the exception message into
 * message.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Mutes a member for the chosen duration, then closes the dialog and reloads the member list.
internal class MuteMemberAction(
    private val scope: CoroutineScope,
    private val decodedGroupId: String?,
    private val member: V2TIMGroupMemberFullInfo,
    private val muteSeconds: Int,
    private val name: String,
    private val message: MutableState<String?>,
    private val showAddMute: MutableState<Boolean>,
    private val context: Context,
    private val onBack: () -> Unit,
    private val selfRole: MutableIntState,
    private val members: SnapshotStateList<V2TIMGroupMemberFullInfo>,
    private val allMuted: MutableState<Boolean>,
    private val muteAdminAlso: MutableState<Boolean>,
    private val profileAccess: MutableState<Boolean>,
    private val voiceCall: MutableState<Boolean>,
    private val videoCall: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            // runCatching sends any exception from the mute call into the failure branch rather
            // than out of the coroutine, including the one thrown when decodedGroupId is null.
            runCatching {
                LinLanImManager.muteGroupMember(
                    decodedGroupId!!,
                    member.userID,
                    muteSeconds,
                )
            }.onSuccess {
                message.value = "已禁言 " + name
                showAddMute.value = false
                reloadGroupManage(
                    scope,
                    context,
                    onBack,
                    decodedGroupId!!,
                    selfRole,
                    members,
                    allMuted,
                    muteAdminAlso,
                    profileAccess,
                    voiceCall,
                    videoCall,
                )
            }.onFailure {
                // The add-mute dialog is left open here so the user can retry, and message becomes
                // null when the exception carries no text.
                message.value = it.message
            }
        }
    }
}
