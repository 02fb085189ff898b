package com.altevio.gcloud.tim.push.appdev.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanAntiFraudScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanDeviceProtectionScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanHelpScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanMainScreen

/**
 * The back arrow pops only this entry, so the user returns to whichever screen navigated here.
 */
@Composable
internal fun deviceProtectionDestination(
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    LinLanDeviceProtectionScreen(
        onBack = { navController.popBackStack() }
    )
}

/**
 * The back arrow pops this entry, the same way as device protection.
 */
@Composable
internal fun helpDestination(
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    LinLanHelpScreen(
        onBack = { navController.popBackStack() }
    )
}

/**
 * The back arrow pops this entry, the same way as device protection.
 */
@Composable
internal fun antiFraudDestination(
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    LinLanAntiFraudScreen(
        onBack = { navController.popBackStack() }
    )
}

@Composable
internal fun mainDestination(
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Each handler pushes a new back-stack entry on top of main, with no pop-up or single-top
    // options. That is why the screens reached from here can return with a plain popBackStack.
    // Chat and friend detail build their route with create(), which takes the identifiers and
    // title the target screen needs. The other targets use fixed route strings.
    LinLanMainScreen(
        onRealnameClick = { navController.navigate(LinLanAppRoute.Realname.route) },
        onDevicesClick = { navController.navigate(LinLanAppRoute.Devices.route) },
        onDeviceProtectionClick = { navController.navigate(LinLanAppRoute.DeviceProtection.route) },
        onHelpClick = { navController.navigate(LinLanAppRoute.Help.route) },
        onAntiFraudClick = { navController.navigate(LinLanAppRoute.AntiFraud.route) },
        onChatClick = { conversationId, title, isGroup ->
            navController.navigate(LinLanAppRoute.Chat.create(conversationId, title, isGroup))
        },
        onAddFriendClick = { navController.navigate(LinLanAppRoute.AddFriend.route) },
        onCreateGroupClick = { navController.navigate(LinLanAppRoute.CreatePublicGroup.route) },
        onFriendClick = { identifier, title ->
            navController.navigate(LinLanAppRoute.FriendDetail.create(identifier, title))
        },
        onFriendRequestsClick = { navController.navigate(LinLanAppRoute.FriendRequests.route) },
        // The remaining handlers are defined elsewhere in this file.
        onMainAction10 = { onMainAction10(navController) },
        onMainAction11 = { onMainAction11(navController) },
        onMainAction12 = { onMainAction12(navController) },
        onMainAction13 = { onMainAction13(navController) },
        onMainAction14 = { onMainAction14(navController) },
        onMainAction15 = { onMainAction15(navController) },
        onMainAction16 = { identifier, title -> onMainAction16(navController, identifier, title) },
        onMainAction17 = { onMainAction17(navController) }
    )
}
