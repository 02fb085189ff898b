/*
 * Toggles one group member between admin and ordinary member, then refreshes the group-management
 * state on success. Invoking the object launches a coroutine on the given scope, which calls
 * setGroupMemberRole. On success it sets a confirmation message and calls reloadGroupManage with
 * the shared state holders. On failure only the message changes, to the exception's text.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The state holders belong to the caller and are written in place, so anything observing them sees
 * the result.
 */
internal class RoleChangeAction(
    private val scope: CoroutineScope,
    private val isAdmin: Boolean,
    private val decodedGroupId: String,
    private val member: V2TIMGroupMemberFullInfo,
    private val message: MutableState<String?>,
    private val context: Context,
    private val onBack: () -> Unit,
    private val selfRole: MutableIntState,
    private val members: SnapshotStateList<V2TIMGroupMemberFullInfo>,
    private val allMuted: MutableState<Boolean>,
    private val muteAdminAlso: MutableState<Boolean>,
    private val profileAccess: MutableState<Boolean>,
    private val voiceCall: MutableState<Boolean>,
    private val videoCall: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Admins are set back to the member role (200), everyone else is made admin (300).
            val role = if (isAdmin) V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER else V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN
            // isAdmin is fixed at construction, so the target role reflects the member's status
            // when this action was built. A thrown exception becomes a failure result instead of
            // escaping the coroutine.
            runCatching { LinLanImManager.setGroupMemberRole(decodedGroupId, member.userID, role) }
                .onSuccess {
                    message.value = if (isAdmin) "已取消管理员" else "已设为管理员"
                    // The reload runs only after a successful role change.
                    reloadGroupManage(
                        scope,
                        context,
                        onBack,
                        decodedGroupId,
                        selfRole,
                        members,
                        allMuted,
                        muteAdminAlso,
                        profileAccess,
                        voiceCall,
                        videoCall,
                    )
                }
                .onFailure { message.value = it.message }
        }
    }
}
