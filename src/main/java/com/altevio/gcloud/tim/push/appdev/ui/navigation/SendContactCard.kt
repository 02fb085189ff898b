/*
 * Sends a personal contact card to one conversation. On success it shows a Toast and pops the back
 * stack; on failure it stays on the screen and shows the error text.
 */
package com.altevio.gcloud.tim.push.appdev.ui.navigation

import android.content.Context
import android.widget.Toast

import androidx.navigation.NavHostController

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

/** 把 [userId] 作为个人名片发送到 [peerId]（单聊/群聊按 [isGroup]）。 */
internal suspend fun sendContactCard(
    userId: String,
    name: String,
    peerId: String,
    isGroup: Boolean,
    context: Context,
    navController: NavHostController,
) {
    runCatching {
        // Exactly one target slot is filled: a group peer id goes in the second argument,
        // otherwise in the first.
        LinLanImManager.sendContactCard(
            userId,
            name,
            if (isGroup) null else peerId,
            if (isGroup) peerId else null,
        )
    }.onSuccess {
        Toast.makeText(context, "名片已发送", Toast.LENGTH_SHORT).show(); navController.popBackStack()
    }.onFailure {
        Toast.makeText(context, it.message ?: "发送失败", Toast.LENGTH_SHORT).show()
    }
}
