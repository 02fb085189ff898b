/*
 * Sends a text message through the IM manager and appends the returned message to the observable
 * message list; if the send throws, a short toast shows the error text or a fallback message
 * instead.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMMessage

internal suspend fun sendTextAndAppend(
    context: Context,
    text: String,
    receiver: String,
    groupId: String,
    cloud: String,
    atIds: List<String>,
    messages: SnapshotStateList<V2TIMMessage>,
) {
    try {
        val message = LinLanImManager.sendTextMessage(
            text = text,
            receiver = receiver,
            groupId = groupId,
            cloudCustomData = cloud,
            atIds = atIds,
        )
        // The message is appended only after the send call returns, so a failed send leaves the
        // list unchanged.
        messages.add(message)
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "发送失败", Toast.LENGTH_SHORT).show()
    }
}
