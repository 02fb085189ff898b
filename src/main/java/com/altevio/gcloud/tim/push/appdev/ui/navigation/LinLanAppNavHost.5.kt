package com.altevio.gcloud.tim.push.appdev.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.altevio.gcloud.tim.push.appdev.ui.common.LinLanReportScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanBlacklistScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanFriendRequestsScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanJoinedGroupsScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanEditProfileScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanSecurityPrivacyScreen
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

// This file holds one part of the navigation host: the route actions that open
// settings and contact screens, and the composable destinations for reports,
// friend requests, blacklist, joined groups, profile editing and security.
// Members used here but declared in other parts:
//   fun securityLogoutOptions(options: NavOptionsBuilder)

internal fun NavHostController.navigateToBlacklist() {
    // Plain navigate without launchSingleTop, so each call pushes another entry even if the screen
    // is already on top.
    navigate(LinLanAppRoute.Blacklist.route)
}

internal fun NavHostController.navigateToJoinedGroups() {
    navigate(LinLanAppRoute.JoinedGroups.route)
}

internal fun NavHostController.navigateToEditProfile() {
    navigate(LinLanAppRoute.EditProfile.route)
}

internal fun NavHostController.navigateToSecurityPrivacy() {
    navigate(LinLanAppRoute.SecurityPrivacy.route)
}

internal fun NavHostController.navigateToMessageNotify() {
    navigate(LinLanAppRoute.MessageNotify.route)
}

internal fun NavHostController.navigateToTeenMode() {
    navigate(LinLanAppRoute.TeenMode.route)
}

internal fun NavHostController.navigateToLegal(
    title: String,
    url: String,
) {
    navigate(LinLanAppRoute.Legal.create(title, url))
}

internal fun NavHostController.navigateToLogin() {
    navigate(LinLanAppRoute.Login.route) {
        // Inclusive pop removes Main and everything above it, so Back from Login cannot return to
        // the signed-in screens.
        popUpTo(LinLanAppRoute.Main.route) {
            inclusive = true
        }
    }
}

// Route arguments of the report destination are plain strings.
internal fun NavArgumentBuilder.stringArgument() {
    type = NavType.StringType
}

@Composable
internal fun NavBackStackEntry.reportEntry(navController: NavHostController) {
    // A missing argument becomes an empty string, not null. Decoding turns "a%20b" into "a b" and
    // any literal "+" into a space; a malformed % escape throws IllegalArgumentException.
    val targetId = URLDecoder.decode(arguments?.getString("targetId").orEmpty(), StandardCharsets.UTF_8.name())
    val targetType = URLDecoder.decode(arguments?.getString("targetType").orEmpty(), StandardCharsets.UTF_8.name())
    val targetName = URLDecoder.decode(arguments?.getString("targetName").orEmpty(), StandardCharsets.UTF_8.name())
    LinLanReportScreen(
        targetId = targetId,
        targetType = targetType,
        targetName = targetName,
        onBack = { navController.popBackStack() },
    )
}

@Composable
internal fun NavBackStackEntry.friendRequestsEntry(navController: NavHostController) {
    LinLanFriendRequestsScreen(
        onBack = { navController.popBackStack() },
    )
}

@Composable
internal fun NavBackStackEntry.blacklistEntry(navController: NavHostController) {
    LinLanBlacklistScreen(
        onBack = { navController.popBackStack() },
    )
}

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
