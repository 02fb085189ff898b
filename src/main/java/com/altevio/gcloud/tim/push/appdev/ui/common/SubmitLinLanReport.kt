/*
 * Suspends while a report is sent through LinLanApiClient, holding the submitting flag for the
 * duration of the request. On success it shows a toast and calls onDismiss. On failure it toasts
 * the error message, or a fallback text, and does not dismiss.
 */
package com.altevio.gcloud.tim.push.appdev.ui.common

import android.content.Context

import androidx.compose.runtime.MutableState

import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.submitLinLanReport(
    submitting: MutableState<Boolean>,
    api: LinLanApiClient,
    targetId: String,
    targetType: String,
    targetName: String,
    category: String,
    description: MutableState<String>,
    context: Context,
    onDismiss: () -> Unit,
) {
    submitting.value = true
    runCatching {
        // The description is trimmed, and a blank one is sent as null.
        api.submitReport(
            targetId = targetId,
            targetType = targetType,
            targetName = targetName,
            category = category,
            description = description.value.trim().ifBlank { null },
        )
    }.onSuccess {
        android.widget.Toast.makeText(context, "举报已提交", android.widget.Toast.LENGTH_SHORT).show()
        onDismiss()
    }.onFailure { error ->
        android.widget.Toast.makeText(context, error.message ?: "提交失败", android.widget.Toast.LENGTH_SHORT).show()
    }
    // This is reached on both outcomes because runCatching absorbs a thrown error.
    submitting.value = false
}
