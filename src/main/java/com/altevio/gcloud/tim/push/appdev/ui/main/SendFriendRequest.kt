package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

// 发送好友申请，并提示结果。
internal suspend fun sendFriendRequest(
    decodedId: String,
    context: Context,
    messageState: MutableState<String?>
) {
    runCatching {
        LinLanImManager.addFriend(decodedId)
    }.onSuccess { outcome ->
        // Success is shown twice, as a short toast and in messageState: what the request led to
        // (added, already friends, or waiting for the other side). A failure without a message
        // sets messageState to null.
        Toast.makeText(context, outcome.toast, Toast.LENGTH_SHORT).show()
        messageState.value = outcome.toast
    }.onFailure { throwable ->
        messageState.value = throwable.message
    }
}
