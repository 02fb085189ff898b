/*
 * Saves the trimmed nickname to the server, then pushes the same value to the IM profile. The
 * combined outcome is reported through message and a toast.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

internal suspend fun submitNicknameUpdate(
    api: LinLanApiClient,
    nickname: MutableState<String>,
    context: Context,
    message: MutableState<String?>,
) {
    runCatching {
        api.updateProfile(nickname = nickname.value.trim())
        // Runs only if the server update succeeded. An IM failure still reaches onFailure although
        // the server already holds the new name.
        LinLanImManager.syncSelfProfile(nickname.value.trim(), null)
    }
        .onSuccess {
            message.value = "已保存"
            Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            message.value = it.message
            Toast.makeText(context, it.message ?: "保存失败", Toast.LENGTH_SHORT).show()
        }
}
