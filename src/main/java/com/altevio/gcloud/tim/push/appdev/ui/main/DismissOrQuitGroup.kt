/*
 * Dismisses the group when the caller is its owner and otherwise quits it, reporting the outcome
 * through Compose state and an optional callback.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

internal suspend fun dismissOrQuitGroup(
    isOwner: Boolean,
    decodedGroupId: String?,
    context: Context,
    onLeftGroup: (() -> Unit)?,
    confirmQuit: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // A null group id makes the `!!` throw inside runCatching, so its message lands in `message`
    // instead of escaping the function.
    runCatching {
        if (isOwner) {
            LinLanImManager.dismissGroup(decodedGroupId!!)
        } else {
            LinLanImManager.quitGroup(decodedGroupId!!)
        }
    }
        .onSuccess {
            // Closes the confirmation flag before running the callback.
            confirmQuit.value = false
            Toast.makeText(context, "操作成功", Toast.LENGTH_SHORT).show()
            onLeftGroup?.invoke()
        }
        .onFailure { message.value = it.message }
}
