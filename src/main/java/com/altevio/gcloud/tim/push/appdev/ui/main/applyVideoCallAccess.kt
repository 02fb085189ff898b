/*
 * Sends the group video call setting through LinLanGroupPolicy. videoCall changes only after the
 * update succeeds; otherwise the error text, which may be null, goes to message.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.im.LinLanGroupPolicy

internal suspend fun applyVideoCallAccess(
    groupId: String,
    checked: Boolean,
    videoCall: MutableState<Boolean>,
    message: MutableState<String?>
) {
    runCatching {
        LinLanGroupPolicy.updateVideoCallAccess(groupId, checked)
    }.onSuccess {
        videoCall.value = checked
        message.value = if (checked) "已允许群视频通话" else "已关闭群视频通话"
    }.onFailure {
        message.value = it.message
    }
}
