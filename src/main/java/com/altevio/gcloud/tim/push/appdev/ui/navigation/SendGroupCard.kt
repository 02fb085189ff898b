package com.altevio.gcloud.tim.push.appdev.ui.navigation

import android.content.Context
import android.widget.Toast

import androidx.navigation.NavHostController

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

/** 把群 [gid] 作为群名片发送到 [receiver]（单聊）或 [toGroupId]（群聊）。 */
internal suspend fun sendGroupCard(
    gid: String?,
    gTitle: String?,
    receiver: String?,
    toGroupId: String?,
    title: String,
    context: Context,
    navController: NavHostController,
) {
    runCatching {
        LinLanImManager.sendGroupCard(
            gid!!,
            gTitle!!,
            receiver,
            toGroupId,
        )
    }.onSuccess {
        Toast.makeText(context, "群名片已发送到 ${title}", Toast.LENGTH_SHORT).show()
        // Only a successful send leaves the screen.
        navController.popBackStack()
    }.onFailure {
        Toast.makeText(context, it.message ?: "发送失败", Toast.LENGTH_SHORT).show()
    }
}
