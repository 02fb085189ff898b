/*
 * Blocks a user through the IM manager. On success it shows a toast, and on failure it stores the
 * error message. Both paths close the block confirmation.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

internal suspend fun blockFriend(
    userID: String,
    context: Context,
    showBlockConfirm: MutableState<Boolean>,
    detailMessage: MutableState<String?>,
) {
    // runCatching sends any thrown exception to onFailure instead of letting it propagate.
    runCatching { LinLanImManager.addToBlackList(userID) }
        .onSuccess {
            Toast.makeText(context, "已拉黑", Toast.LENGTH_SHORT).show()
            showBlockConfirm.value = false
        }
        .onFailure {
            detailMessage.value = it.message
            showBlockConfirm.value = false
        }
}
