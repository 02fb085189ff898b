/*
 * Sets do-not-disturb for a one-to-one chat. mutedState takes the new value only after the call
 * succeeds, so a failed call leaves the switch unchanged.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

// 更新 C2C 免打扰状态。
internal suspend fun setC2CMute(
    decodedId: String,
    checked: Boolean,
    mutedState: MutableState<Boolean>,
    messageState: MutableState<String?>
) {
    runCatching {
        LinLanImManager.setC2CMute(decodedId, checked)
    }.onSuccess {
        mutedState.value = checked
        // On failure this is skipped, and messageState gets the exception message, which may be
        // null.
        messageState.value = if (checked) "已开启免打扰" else "已关闭免打扰"
    }.onFailure { throwable ->
        messageState.value = throwable.message
    }
}
