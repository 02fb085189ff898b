/*
 * Sends the current and new password to the server. Success shows a toast and navigates back;
 * failure stores the error text with a fixed fallback. The submitting flag is cleared afterwards.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient

internal suspend fun submitPasswordChange(
    api: LinLanApiClient,
    current: MutableState<String>,
    next: MutableState<String>,
    context: Context,
    onBack: () -> Unit,
    message: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    runCatching { api.updatePassword(current.value, next.value) }
        .onSuccess {
            Toast.makeText(context, "密码已修改", Toast.LENGTH_SHORT).show()
            onBack()
        }
        .onFailure { message.value = it.message ?: "修改失败" }
    // This function clears submitting but never sets it, and on success it is cleared only after
    // onBack has run.
    submitting.value = false
}
