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
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.altevio.gcloud.tim.push.appdev.ui.auth.LinLanForgotPasswordScreen
import com.altevio.gcloud.tim.push.appdev.ui.auth.LinLanLoginScreen
import com.altevio.gcloud.tim.push.appdev.ui.auth.LinLanRegisterScreen
import com.altevio.gcloud.tim.push.appdev.ui.auth.LinLanSplashScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanLegalWebScreen
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope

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

/**
 * Registers every destination of the app's navigation graph. The host's one controller, context
 * and coroutine scope are handed to the screens below.
 */
fun buildNavGraph(
    controller: NavHostController,
    context: Context,
    scope: CoroutineScope,
    builder: NavGraphBuilder,
) = with(builder) {
    composable(LinLanAppRoute.Splash.route) {
        splashDestination(controller, this, it)
    }
    composable(LinLanAppRoute.Login.route) {
        loginDestination(controller, this, it)
    }
    composable(LinLanAppRoute.Register.route) {
        registerDestination(controller, this, it)
    }
    composable(LinLanAppRoute.ForgotPassword.route) {
        forgotPasswordDestination(controller, this, it)
    }
    legalWebRoute(controller)
}

@Composable
private fun splashDestination(
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Remembered per controller so the screen gets the same callback on every recomposition, and a
    // new one only if the controller changes.
    val onContinue = remember(navController) {
        { isLogin: Boolean ->
            navController.navigate(
                route = if (isLogin) LinLanAppRoute.Main.route else LinLanAppRoute.Login.route
            ) {
                // Dropping splash inclusive means back from main or login leaves the app instead
                // of reshowing splash.
                popUpTo(LinLanAppRoute.Splash.route) {
                    inclusive = true
                }
            }
            Unit
        }
    }
    // Legal pages are pushed without popping, so back returns to splash.
    val onPrivacy = remember(navController) {
        { title: String, url: String ->
            navController.navigate(LinLanAppRoute.Legal.create(title = title, url = url))
            Unit
        }
    }

    LinLanSplashScreen(onContinue, onPrivacy)
}

@Composable
private fun loginDestination(
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val onLogin = remember(navController) {
        {
            navController.navigate(LinLanAppRoute.Main.route) {
                // Login is removed so back from main does not return to the login form.
                popUpTo(LinLanAppRoute.Login.route) {
                    inclusive = true
                }
            }
            Unit
        }
    }
    val onRegister = remember(navController) {
        {
            // Pushed on top of login, so popping register returns to it.
            navController.navigate(LinLanAppRoute.Register.route)
            Unit
        }
    }
    val onForgotPassword = remember(navController) {
        {
            navController.navigate(LinLanAppRoute.ForgotPassword.route)
            Unit
        }
    }
    val onLegal = remember(navController) {
        { title: String, url: String ->
            navController.navigate(LinLanAppRoute.Legal.create(title = title, url = url))
            Unit
        }
    }

    LinLanLoginScreen(onLogin, onRegister, onForgotPassword, onLegal)
}

@Composable
private fun registerDestination(
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val onRegisterSuccess = remember(navController) {
        {
            navController.navigate(LinLanAppRoute.Main.route) {
                // Popping up to login inclusive clears both login and register, so back from main
                // never lands on an auth screen.
                popUpTo(LinLanAppRoute.Login.route) {
                    inclusive = true
                }
            }
            Unit
        }
    }
    val onBack = remember(navController) {
        {
            // Nothing to pop back to: replace the register screen with login.
            if (!navController.popBackStack()) {
                navController.navigate(LinLanAppRoute.Login.route) {
                    // Register is dropped inclusive so login takes its place rather than stacking
                    // on top.
                    popUpTo(LinLanAppRoute.Register.route) {
                        inclusive = true
                    }
                }
            }
            Unit
        }
    }
    val onLegal = remember(navController) {
        { title: String, url: String ->
            navController.navigate(LinLanAppRoute.Legal.create(title = title, url = url))
            Unit
        }
    }

    LinLanRegisterScreen(onRegisterSuccess, onBack, onLegal)
}

@Composable
private fun forgotPasswordDestination(
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val onBack = remember(navController) {
        {
            // popBackStack returns a Boolean; the trailing Unit keeps this callback typed as
            // returning Unit.
            navController.popBackStack()
            Unit
        }
    }

    LinLanForgotPasswordScreen(onBack)
}

private fun NavGraphBuilder.legalWebRoute(navController: NavHostController) {
    composable(
        route = LinLanAppRoute.Legal.route,
        arguments = listOf(
            navArgument("title") { type = NavType.StringType },
            navArgument("url") { type = NavType.StringType },
        ),
    ) { backStack ->
        val title = URLDecoder.decode(
            backStack.arguments?.getString("title").orEmpty(),
            StandardCharsets.UTF_8.name(),
        )
        // The title and url arguments come URL-encoded in the route and are decoded as UTF-8 here;
        // URLDecoder also turns '+' into a space. A missing argument becomes an empty string
        // rather than null.
        val url = URLDecoder.decode(
            backStack.arguments?.getString("url").orEmpty(),
            StandardCharsets.UTF_8.name(),
        )
        LinLanLegalWebScreen(
            title = title,
            url = url,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
