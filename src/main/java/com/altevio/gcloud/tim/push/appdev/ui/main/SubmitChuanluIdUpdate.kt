/*
 * Sends a new ID to the server through updateProfile and mirrors the outcome into Compose state. A
 * saving flag brackets the call. Success stores the ID, closes the dialog and sets a message;
 * failure reports the exception's text.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient

internal suspend fun submitChuanluIdUpdate(
    chuanluIdSaving: MutableState<Boolean>,
    api: LinLanApiClient,
    newChuanluId: String,
    context: Context,
    chuanluId: MutableState<String>,
    showChuanluIdDialog: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    chuanluIdSaving.value = true
    // newChuanluId is sent unchanged; chuanluId and the dialog change only after the server
    // accepts it.
    runCatching { api.updateProfile(wananId = newChuanluId) }
        .onSuccess {
            chuanluId.value = newChuanluId
            showChuanluIdDialog.value = false
            message.value = "青柚号已更新"
            Toast.makeText(context, "青柚号已更新", Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            // message becomes null when the exception has no text, while the toast falls back to a
            // fixed string.
            message.value = it.message
            Toast.makeText(context, it.message ?: "更新失败", Toast.LENGTH_SHORT).show()
        }
    // Reached after either branch because runCatching absorbs the failure.
    chuanluIdSaving.value = false
}
