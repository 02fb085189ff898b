package com.altevio.gcloud.tim.push.appdev.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanJoinedGroupsScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanEditProfileScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanSecurityPrivacyScreen

// This file holds one part of the navigation host: the composable destinations for
// joined groups, profile editing and security.
// Members used here but declared in other parts:
//   fun securityLogoutOptions(options: NavOptionsBuilder)

@Composable
internal fun NavBackStackEntry.joinedGroupsEntry(navController: NavHostController) {
    // Chat is pushed on top of this list, so Back from the conversation returns to the joined
    // groups.
    LinLanJoinedGroupsScreen(
        onBack = { navController.popBackStack() },
        onOpenConversation = { conversationId, title, isGroup ->
            navController.navigate(
                LinLanAppRoute.Chat.create(
                    conversationId,
                    title,
                    isGroup,
                ),
            )
        },
    )
}

@Composable
internal fun NavBackStackEntry.editProfileEntry(navController: NavHostController) {
    LinLanEditProfileScreen(
        onBack = { navController.popBackStack() },
    )
}

@Composable
internal fun NavBackStackEntry.securityPrivacyEntry(navController: NavHostController) {
    // Every back callback pops one entry rather than navigating to a fixed route, so Back returns
    // to whichever screen opened this one.
    LinLanSecurityPrivacyScreen(
        onBack = { navController.popBackStack() },
        onOpenLegal = { title, url -> navController.navigateToLegal(title = title, url = url) },
        onOpenChangePassword = { navController.navigate(LinLanAppRoute.ChangePassword.route) },
        onLoggedOut = {
            navController.navigate(LinLanAppRoute.Login.route) {
                // Back-stack handling after logout lives in the shared securityLogoutOptions
                // helper, not here.
                securityLogoutOptions(this)
            }
        },
    )
}
