package com.altevio.gcloud.tim.push.appdev.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanAntiFraudScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanDeviceProtectionScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanHelpScreen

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
