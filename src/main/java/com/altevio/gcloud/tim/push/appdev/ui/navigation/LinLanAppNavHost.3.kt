package com.altevio.gcloud.tim.push.appdev.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanDevicesScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanRealnameScreen

@Composable
private fun realnameDestination(
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val onBack = remember(navController) {
        {
            navController.popBackStack()
            Unit
        }
    }

    LinLanRealnameScreen(onBack)
}

@Composable
private fun devicesDestination(
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val onBack = remember(navController) {
        {
            navController.popBackStack()
            Unit
        }
    }

    LinLanDevicesScreen(onBack)
}
