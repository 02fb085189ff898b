/*
 * Calls the pin operation, then copies the result into two Compose states: pinned changes only on
 * success, and message always gets feedback.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

// Toggle pin for one conversation and report the outcome.
internal suspend fun applyConversationPin(convId: String, checked: Boolean, pinned: MutableState<Boolean>, message: MutableState<String?>) {
    // runCatching catches every Throwable, including cancellation, so errors reach message instead
    // of propagating.
    runCatching { LinLanImManager.pinConversation(convId, checked) }
        .onSuccess {
            pinned.value = checked
            message.value = if (checked) "已置顶" else "已取消置顶"
        }.onFailure { message.value = it.message }
}
