/*
 * Pins or unpins the conversation with this convId. pinnedState changes only after success. On
 * failure it keeps its old value, and messageState gets the exception message, which may be null.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

// 更新会话置顶状态，并让当前页状态保持一致。
internal suspend fun setPinnedConversation(
    convId: String,
    checked: Boolean,
    pinnedState: MutableState<Boolean>,
    messageState: MutableState<String?>
) {
    runCatching {
        LinLanImManager.pinConversation(convId, checked)
    }.onSuccess {
        pinnedState.value = checked
        messageState.value = if (checked) "已置顶" else "已取消置顶"
    }.onFailure { throwable ->
        messageState.value = throwable.message
    }
}
