package com.altevio.gcloud.tim.push.appdev.ui.navigation

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanCreateGroupScreen

// Route builders for the group screens, and the callbacks they pass on.

/**
 * The new group's chat id is its group id with a "group_" prefix, opened with isGroup set to true.
 */
private fun NavGraphBuilder.groupCreateRoute(navController: NavHostController) {
    composable(route = LinLanAppRoute.GroupCreate.route) {
        LinLanCreateGroupScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
            onStartNewGroupChat = remember(navController) {
                { groupId: String, groupName: String ->
                    navController.navigate(LinLanAppRoute.Chat.create("group_$groupId", groupName, true)) {
                        // Without inclusive, this pops every entry above Main, so the
                        // group-creation screen is gone and Back from the new chat lands on Main.
                        popUpTo(LinLanAppRoute.Main.route)
                    }
                }
            },
        )
    }
}
