package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient

internal suspend fun submitSignalUpdate(
    signalSaving: MutableState<Boolean>,
    api: LinLanApiClient,
    trimmed: String,
    context: Context,
    signalId: MutableState<String>,
    showSignalDialog: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    signalSaving.value = true
    // The trimmed value is sent unchanged; signalId and the dialog change only after the server
    // accepts it.
    runCatching { api.updateProfile(wananId = trimmed) }
        .onSuccess {
            signalId.value = trimmed
            showSignalDialog.value = false
            message.value = "青柚号已更新"
            Toast.makeText(context, "青柚号已更新", Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            // This becomes null when the exception carries no message; only the toast falls back
            // to default text.
            message.value = it.message
            Toast.makeText(context, it.message ?: "更新失败", Toast.LENGTH_SHORT).show()
        }
    signalSaving.value = false
}
