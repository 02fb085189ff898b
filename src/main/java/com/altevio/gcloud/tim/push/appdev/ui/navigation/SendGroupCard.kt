/*
 * Sends a group's card to a conversation, passing receiver and toGroupId through unchanged. On
 * success it names the target in a Toast and pops the back stack.
 */
package com.altevio.gcloud.tim.push.appdev.ui.navigation

import android.content.Context
import android.widget.Toast

import androidx.navigation.NavHostController

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

/** 把群 [groupId] 作为群名片发送到 [receiver]（单聊）或 [toGroupId]（群聊）。 */
internal suspend fun sendGroupCard(
    groupId: String,
    groupTitle: String,
    receiver: String?,
    toGroupId: String?,
    targetName: String,
    context: Context,
    navController: NavHostController,
) {
    runCatching {
        LinLanImManager.sendGroupCard(
            groupId,
            groupTitle,
            receiver,
            toGroupId,
        )
    }.onSuccess {
        Toast.makeText(context, "群名片已发送到 ${targetName}", Toast.LENGTH_SHORT).show()
        // Popping happens only on success, so a failure leaves the current screen open. The
        // failure Toast falls back to fixed text when the exception has no message.
        navController.popBackStack()
    }.onFailure {
        Toast.makeText(context, it.message ?: "发送失败", Toast.LENGTH_SHORT).show()
    }
}
