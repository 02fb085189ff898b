package com.altevio.gcloud.tim.push.appdev.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.altevio.gcloud.tim.push.appdev.data.model.AuthSession
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanGroupDetailScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanGroupManageScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanGroupMembersScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanGroupNoticeScreen
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

// Destinations for the group screens. Each one reads its "groupId" string argument,
// falling back to an empty string when it is missing.
internal fun NavGraphBuilder.groupDestinations(controller: NavHostController) {
    composable(
        route = LinLanAppRoute.GroupDetail.route,
        arguments = listOf(
            navArgument("groupId") { type = NavType.StringType },
            navArgument("title") { type = NavType.StringType },
        ),
    ) { entry ->
        val groupId = entry.arguments?.getString("groupId") ?: ""
        // A missing title falls back to an empty string, which decodes to itself.
        val title = entry.arguments?.getString("title") ?: ""
        // Only the share-card route gets these decoded copies; the detail screen and its other
        // callbacks get the strings as read. URLDecoder maps both "+" and "%20" to a space, so
        // "a%20b" becomes "a b", and a malformed escape such as a trailing "%" throws
        // IllegalArgumentException.
        val decodedGroupId = URLDecoder.decode(groupId, StandardCharsets.UTF_8.name())
        val decodedTitle = URLDecoder.decode(title, StandardCharsets.UTF_8.name())
        // These arguments are positional, so their order must match the screen's parameter order.
        LinLanGroupDetailScreen(
            groupId,
            title,
            { controller.popBackStack() },
            { conversationId, chatTitle, isGroup ->
                controller.navigate(LinLanAppRoute.Chat.create(conversationId, chatTitle, isGroup))
            },
            { gid -> controller.navigate(LinLanAppRoute.GroupNotice.create(gid)) },
            { gid -> controller.navigate(LinLanAppRoute.GroupManage.create(gid)) },
            { gid -> controller.navigate(LinLanAppRoute.GroupMembers.create(gid)) },
            { targetId, targetType, targetName ->
                controller.navigate(LinLanAppRoute.Report.create(targetId, targetType, targetName))
            },
            { controller.navigate(LinLanAppRoute.ShareGroupCard.create(decodedGroupId, decodedTitle)) },
            {
                // Go back to the main screen if it is on the back stack, otherwise open it
                // and drop the splash screen below it.
                if (!controller.popBackStack(LinLanAppRoute.Main.route, false)) {
                    // This runs only when popBackStack found no main entry to return to.
                    controller.navigate(LinLanAppRoute.Main.route) {
                        popUpTo(LinLanAppRoute.Splash.route) {
                            inclusive = true
                        }
                    }
                }
            },
        )
    }

    composable(
        route = LinLanAppRoute.GroupNotice.route,
        arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
    ) { entry ->
        val groupId = entry.arguments?.getString("groupId") ?: ""
        LinLanGroupNoticeScreen(
            groupId,
            { controller.popBackStack() },
        )
    }

    composable(
        route = LinLanAppRoute.GroupManage.route,
        arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
    ) { entry ->
        val groupId = entry.arguments?.getString("groupId") ?: ""
        // A member tap opens the friend detail route with that user's id and name.
        LinLanGroupManageScreen(
            groupId,
            { controller.popBackStack() },
            { userId, name -> controller.navigate(LinLanAppRoute.FriendDetail.create(userId, name)) },
        )
    }

    composable(
        route = LinLanAppRoute.GroupMembers.route,
        arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
    ) { entry ->
        val groupId = entry.arguments?.getString("groupId") ?: ""
        // As on the manage screen, a member tap opens the friend detail route.
        LinLanGroupMembersScreen(
            groupId,
            { controller.popBackStack() },
            { userId, name -> controller.navigate(LinLanAppRoute.FriendDetail.create(userId, name)) },
        )
    }
}

// Readers for the host's session and back stack states.
private fun currentAuthSession(state: State<AuthSession>): AuthSession = state.value

/**
 * This is null while the back stack has no entry.
 */
private fun currentBackStackEntry(state: State<NavBackStackEntry?>): NavBackStackEntry? = state.value
