/*
 * Sends the member-profile access setting to LinLanGroupPolicy. profileAccess takes the checked
 * value only on success, so it keeps its old value when the update throws.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.im.LinLanGroupPolicy

internal suspend fun applyProfileAccess(
    groupId: String,
    checked: Boolean,
    profileAccess: MutableState<Boolean>,
    message: MutableState<String?>
) {
    runCatching {
        LinLanGroupPolicy.updateMemberProfileAccess(groupId, checked)
    }.onSuccess {
        profileAccess.value = checked
        message.value = if (checked) "已允许查看成员资料" else "已禁止查看成员资料"
    }.onFailure {
        message.value = it.message
    }
}
