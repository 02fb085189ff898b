/*
 * Saves the group's mute-admins-too setting through LinLanGroupPolicy; the local flag and message
 * change only on success, otherwise the flag keeps its old value.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.im.LinLanGroupPolicy

internal suspend fun updateMuteAdminAlso(
	decodedGroupId: String,
	checked: Boolean,
	muteAdminAlso: MutableState<Boolean>,
	message: MutableState<String?>
) {
	runCatching { LinLanGroupPolicy.updateMuteAdminAlso(decodedGroupId, checked) }
		.onSuccess {
			muteAdminAlso.value = checked
			message.value = if (checked) "已开启管理员禁言" else "已关闭管理员禁言"
		}
		.onFailure { message.value = it.message }
}
