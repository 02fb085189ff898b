package com.altevio.gcloud.tim.push.appdev.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.notify.LinLanNotifyRouter
import kotlinx.coroutines.flow.collectLatest

@Composable
fun LinLanAppNavHost() {
    val navigationController = rememberNavController()
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val session by LinLanAppContainer.sessionStore()
        .sessionFlow.collectAsState(initial = null)
    val backStackEntry by navigationController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route

    // 登录态失效时导航到 Login。
    LaunchedEffect(session?.isLoggedIn, currentRoute) {
        val protectedRoutes = setOf(
            LinLanAppRoute.Splash.route,
            LinLanAppRoute.Login.route,
            LinLanAppRoute.Register.route,
            LinLanAppRoute.ForgotPassword.route,
            LinLanAppRoute.Legal.route
        )
        // A null session means the flow has not emitted yet (collectAsState starts at null), so no
        // redirect happens before the stored session loads.
        if (session == null) return@LaunchedEffect
        // Only an explicit isLoggedIn == false continues; true or a null flag leaves the current
        // screen alone.
        if (session?.isLoggedIn != false) return@LaunchedEffect
        val refreshToken = session?.refreshToken
        if (!refreshToken.isNullOrBlank()) {
            // 仍有 refresh token 时不跳转。
            return@LaunchedEffect
        }
        if (currentRoute == null || currentRoute in protectedRoutes) return@LaunchedEffect
        // A failing IM logout is swallowed so the redirect still happens.
        runCatching { LinLanImManager.logout() }
        navigationController.navigate(LinLanAppRoute.Login.route) {
            // Clears the back stack down to the graph root, so Back cannot return to screens that
            // needed a login.
            popUpTo(navigationController.graph.id) { inclusive = false }
            launchSingleTop = true
        }
    }

    // 通知点击深链：先消费一次待处理的通知并导航，再持续收听 LinLanNotifyRouter 的新事件。
    LaunchedEffect(Unit) {
        fun openPending() {
            // A pending call wins; if one was consumed, no chat is opened in this pass.
            if (LinLanNotifyRouter.consumeCall()) return
            val chat = LinLanNotifyRouter.consumeChat() ?: return
            val (peerId, isGroup, title) = chat
            // A group peer "42" gives "group_42"; a one-to-one peer gives "c2c_42".
            val convId = (if (isGroup) "group_" else "c2c_") + peerId
            navigationController.navigate(LinLanAppRoute.Chat.create(convId, title, isGroup)) {
                launchSingleTop = true
            }
        }
        // Draining first handles a notification that arrived before this collector started.
        openPending()
        LinLanNotifyRouter.events.collectLatest { openPending() }
    }

    NavHost(
        navController = navigationController,
        startDestination = LinLanAppRoute.Splash.route,
        builder = {
            buildNavGraph(
                navigationController,
                context,
                coroutineScope,
                this
            )
        }
    )
}
