/*
 * Starts one coroutine per composition that opens the chat a pending notification points to. It
 * checks once at start-up and again on each router event.
 */
package com.altevio.gcloud.tim.push.appdev.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import com.altevio.gcloud.tim.push.appdev.notify.LinLanNotifyRouter

import kotlinx.coroutines.flow.collectLatest

@Composable
fun OpenPendingNotificationEffect(navController: NavHostController) {
    LaunchedEffect(Unit) {
        // 取出待打开的通知目标并跳转到对应聊天页
        fun openPendingNotification() {
            // When consumeCall returns true, the function returns before consumeChat is called, so
            // no chat is opened.
            if (LinLanNotifyRouter.consumeCall()) return
            val (peerId, isGroup, title) = LinLanNotifyRouter.consumeChat() ?: return
            // The peer id is prefixed by kind, e.g. group peer 123 becomes group_123.
            // launchSingleTop keeps an identical chat already on top from being pushed twice.
            val route = LinLanAppRoute.Chat.create((if (isGroup) "group_" else "c2c_") + peerId, title, isGroup)
            navController.navigate(route) { launchSingleTop = true }
        }
        openPendingNotification()
        LinLanNotifyRouter.events.collectLatest {
            openPendingNotification()
        }
    }
}
