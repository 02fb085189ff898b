package com.altevio.gcloud.tim.push.appdev.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanJoinedGroupsScreen

// This file holds one part of the navigation host: the composable destination for joined groups.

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
