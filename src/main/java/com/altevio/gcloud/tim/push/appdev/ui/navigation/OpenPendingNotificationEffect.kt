package com.altevio.gcloud.tim.push.appdev.ui.navigation

import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController

import kotlinx.coroutines.flow.collectLatest

@Composable
fun OpenPendingNotificationEffect(navController: NavHostController) {
    // Keyed on Unit, so one collector runs for as long as this composable stays in composition.
    LaunchedEffect(Unit) {
        // 取出待打开的通知目标并跳转到对应聊天页
        fun openPendingNotification() {
            val target = LinLanNotificationData.consumePendingTarget() ?: return
            val route = "$CHAT_ROUTE_PREFIX${target.peerId}/${target.routePath()}?title=${Uri.encode(target.peerTitle)}"
            // launchSingleTop stops a second copy of the chat page being stacked when it is
            // already on top.
            navController.navigate(route) { launchSingleTop = true }
        }
        // The event value is ignored; the target is taken from the pending slot, so an event with
        // nothing pending does nothing.
        LinLanNotificationData.pendingOpenEvents.collectLatest {
            openPendingNotification()
        }
    }
}
