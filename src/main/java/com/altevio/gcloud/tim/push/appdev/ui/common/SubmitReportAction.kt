/*
 * Wraps report submission as a zero-argument callable. Each invoke looks up the selected reason,
 * launches a coroutine in the given scope and sets submitting around the API call. It calls onBack
 * only on success.
 */
package com.altevio.gcloud.tim.push.appdev.ui.common

import android.content.Context

import androidx.compose.runtime.MutableState

import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SubmitReportAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val selected: MutableState<String>,
    private val submitting: MutableState<Boolean>,
    private val api: LinLanApiClient,
    private val targetId: String,
    private val targetType: String,
    private val targetName: String,
    private val description: MutableState<String>,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // first throws if no entry in reportReasons has a key equal to selected.value, before any
        // coroutine starts. The reason's title, not its key, is what gets passed as the category.
        val reason = reportReasons.first { it.key == selected.value }
        scope.launch {
            submitting.value = true
            runCatching {
                api.submitReport(targetId, targetType, targetName, reason.title, description.value.trim().ifBlank { null })
            }.onSuccess {
                android.widget.Toast.makeText(context, "举报已提交", android.widget.Toast.LENGTH_SHORT).show()
                onBack()
            }.onFailure {
                android.widget.Toast.makeText(context, it.message ?: "提交失败", android.widget.Toast.LENGTH_SHORT).show()
            }
            // This runs after either outcome because runCatching turns failures into a Result.
            submitting.value = false
        }
    }
}
