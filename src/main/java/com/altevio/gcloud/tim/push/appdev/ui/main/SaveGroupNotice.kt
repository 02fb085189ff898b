/*
 * Saves the edited group notice and leaves edit mode on success.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

internal suspend fun saveGroupNotice(
    decodedGroupId: String?,
    text: MutableState<String>,
    editing: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // A null group id or a failed update is caught here; text and editing stay unchanged, and
    // message gets the error text.
    runCatching {
        text.value = LinLanImManager.updateGroupNotice(decodedGroupId!!, text.value)
        editing.value = false
        message.value = "保存成功"
    }.onFailure { message.value = it.message }
}
