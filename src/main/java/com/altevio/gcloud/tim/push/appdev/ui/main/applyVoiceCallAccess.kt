/*
 * Sends the group voice call setting through LinLanGroupPolicy. voiceCall changes only after the
 * update succeeds; otherwise the error text, which may be null, goes to message.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.im.LinLanGroupPolicy

internal suspend fun applyVoiceCallAccess(
    groupId: String,
    checked: Boolean,
    voiceCall: MutableState<Boolean>,
    message: MutableState<String?>
) {
    runCatching {
        LinLanGroupPolicy.updateVoiceCallAccess(groupId, checked)
    }.onSuccess {
        voiceCall.value = checked
        message.value = if (checked) "已允许群语音通话" else "已关闭群语音通话"
    }.onFailure {
        message.value = it.message
    }
}
