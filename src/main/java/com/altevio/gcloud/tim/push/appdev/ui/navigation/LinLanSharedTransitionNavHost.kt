/*
 * Builds the app's navigation graph inside a shared-transition layout and starts at the Splash
 * route. One nav controller, the composition's Android context and one coroutine scope are created
 * here once and passed to the screens. Destinations that take route arguments declare each one as
 * a String or Bool type, so the navigation library parses the values from the route before the
 * screen is composed.
 */
package com.altevio.gcloud.tim.push.appdev.ui.navigation

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun LinLanAppNavHost(modifier: Modifier = Modifier) {
    // The controller is remembered across recompositions, and every destination gets this same
    // instance, so navigating or popping from any screen acts on one shared back stack.
    val controller = rememberNavController()
    val context = LocalContext.current
    // This scope belongs to the host rather than to any one screen. Coroutines that the Forward,
    // PickContactCard and ShareGroupCard screens launch through it are cancelled only when the
    // whole host leaves composition, not when the user leaves that screen.
    val scope = rememberCoroutineScope()

    // NavHost runs inside the SharedTransitionScope receiver that this layout provides.
    androidx.compose.animation.SharedTransitionLayout(modifier = modifier) {
    // Registers every destination of the app's navigation graph.
    NavHost(
        navController = controller,
        startDestination = LinLanAppRoute.Splash.route
    ) {
        composable(LinLanAppRoute.JoinedGroups.route) {
            JoinedGroupsScreen(navController = controller)
        }
        composable(LinLanAppRoute.CreatePublicGroup.route) {
            CreatePublicGroupScreen(navController = controller)
        }
        composable(LinLanAppRoute.Forward.route) {
            ForwardScreen(navController = controller, context = context, scope = scope)
        }
        composable(LinLanAppRoute.MergerDetail.route) {
            MergerDetailScreen(navController = controller)
        }
        // Each argument name here must match a placeholder in the PickContactCard route string, or
        // the navigation library finds no value under that name. BoolType parses the text "true"
        // or "false".
        composable(
            route = LinLanAppRoute.PickContactCard.route,
            arguments = listOf(
                navArgument("conversationId") { type = NavType.StringType },
                navArgument("isGroup") { type = NavType.BoolType }
            )
        ) {
            PickContactCardScreen(navController = controller, scope = scope, context = context)
        }
        composable(
            route = LinLanAppRoute.ShareGroupCard.route,
            arguments = listOf(
                navArgument("groupId") { type = NavType.StringType },
                navArgument("title") { type = NavType.StringType }
            )
        ) {
            ShareGroupCardScreen(navController = controller, scope = scope, context = context)
        }
        // Chat needs three arguments: the conversation id, the title and the group flag.
        composable(
            route = LinLanAppRoute.Chat.route,
            arguments = listOf(
                navArgument("conversationId") { type = NavType.StringType },
                navArgument("title") { type = NavType.StringType },
                navArgument("isGroup") { type = NavType.BoolType }
            )
        ) {
            ChatScreen(navController = controller)
        }
        composable(
            route = LinLanAppRoute.ChatSearch.route,
            arguments = listOf(navArgument("conversationId") { type = NavType.StringType })
        ) {
            ChatSearchScreen(navController = controller)
        }
        composable(
            route = LinLanAppRoute.GroupDetail.route,
            arguments = listOf(
                navArgument("groupId") { type = NavType.StringType },
                navArgument("title") { type = NavType.StringType }
            )
        ) {
            GroupDetailScreen(navController = controller)
        }
        // GroupNotice, GroupManage and GroupMembers each take only the groupId argument.
        composable(
            route = LinLanAppRoute.GroupNotice.route,
            arguments = listOf(navArgument("groupId") { type = NavType.StringType })
        ) {
            GroupNoticeScreen(navController = controller)
        }
        composable(
            route = LinLanAppRoute.GroupManage.route,
            arguments = listOf(navArgument("groupId") { type = NavType.StringType })
        ) {
            GroupManageScreen(navController = controller)
        }
        composable(
            route = LinLanAppRoute.GroupMembers.route,
            arguments = listOf(navArgument("groupId") { type = NavType.StringType })
        ) {
            GroupMembersScreen(navController = controller)
        }
    }
    }
}
