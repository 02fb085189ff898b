/*
 * Turns the whole-group mute on or off through LinLanImManager and, only after that call succeeds,
 * copies the new state into the shared Compose state, optionally mutes admins, sets a status
 * message and reloads the management screen. If the group call throws, nothing else runs and
 * message holds the exception text.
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

internal suspend fun muteAllGroupMembers(
	decodedGroupId: String,
	checked: Boolean,
	members: SnapshotStateList<V2TIMGroupMemberFullInfo>,
	allMuted: MutableState<Boolean>,
	muteAdminAlso: MutableState<Boolean>,
	muteSeconds: Int,
	message: MutableState<String?>,
	scope: CoroutineScope,
	context: Context,
	onBack: () -> Unit,
	selfRole: MutableIntState,
	profileAccess: MutableState<Boolean>,
	voiceCall: MutableState<Boolean>,
	videoCall: MutableState<Boolean>
) {
	runCatching { LinLanImManager.muteAllGroupMembers(decodedGroupId, checked) }
		.onSuccess {
			// Set here rather than read back, so the switch reflects the request even before the
			// reload finishes.
			allMuted.value = checked
			// 开启全员禁言且管理员也需禁言时，逐个禁言角色为 300 的成员，单个失败忽略
			if (muteAdminAlso.value && checked) {
				members.filter { it.role == V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN }.forEach { member ->
					runCatching {
						// Admins muted here stay muted when the group mute is later turned off.
						LinLanImManager.muteGroupMember(decodedGroupId, member.userID, muteSeconds)
					}
				}
			}
			message.value = if (checked) "已开启全员禁言" else "已关闭全员禁言"
			// Runs only after the admin loop, so the reload sees its mutes.
			reloadGroupManage(
				scope, context, onBack, decodedGroupId,
				selfRole, members, allMuted, muteAdminAlso,
				profileAccess, voiceCall, videoCall
			)
		}
		.onFailure { message.value = it.message }
}
