package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

internal suspend fun updateFriendVerify(
    value: Boolean,
    apiClient: LinLanApiClient,
    context: Context,
    previousValue: Boolean,
    friendVerifyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    updatingState: MutableState<Boolean>
) {
    runCatching {
        // The profile API and IM sync take the flag as 1 or 0.
        val verifyValue = if (value) 1 else 0
        apiClient.updateProfile(needFriendVerify = verifyValue)
        // Runs only once the server update returns without throwing.
        LinLanImManager.syncSelfProfile(null, null, verifyValue)
    }.onSuccess {
        Toast.makeText(context, if (value) "已开启好友验证" else "已关闭好友验证", Toast.LENGTH_SHORT).show()
    }.onFailure { throwable ->
        // Roll the switch back to its previous value and surface the error
        friendVerifyState.value = previousValue
        messageState.value = throwable.message
    }
    // Reached after both success and failure, so the updating flag is cleared either way.
    updatingState.value = false
}
