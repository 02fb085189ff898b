/*
 * Submits user feedback as an app_feedback report. On success the text is cleared and a thanks
 * message is shown; on failure the error message is shown instead.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer

internal suspend fun submitLinLanHelpFeedback(
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    category: MutableState<String>,
    text: MutableState<String>
) {
    busy.value = true
    message.value = null
    runCatching {
        // The description is built as the category in brackets plus the trimmed text: category
        // "bug" and text "  crash  " give "[bug] crash".
        LinLanAppContainer.apiClient().submitReport(
            targetType = "app_feedback",
            targetId = "user",
            targetName = "示例应用意见反馈",
            category = "other",
            description = "[${category.value}] ${text.value.trim()}"
        )
    }.onSuccess {
        text.value = ""
        message.value = "反馈已提交，感谢你的意见"
    }.onFailure {
        message.value = it.message
    }
    // runCatching absorbs the exception, so busy is cleared after either outcome.
    busy.value = false
}
