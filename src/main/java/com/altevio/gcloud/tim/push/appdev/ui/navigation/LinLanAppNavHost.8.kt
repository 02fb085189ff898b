package com.altevio.gcloud.tim.push.appdev.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.altevio.gcloud.tim.push.appdev.ui.main.ChatSearchBus
import com.altevio.gcloud.tim.push.appdev.ui.main.ForwardBus
import com.altevio.gcloud.tim.push.appdev.ui.main.ForwardPayload
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanChatScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanChatSearchScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.MergerDetailBus
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Declares a string-typed navigation argument.
 */
internal val conversationStringArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

internal val boolTypeArgument: NavArgumentBuilder.() -> Unit = { type = NavType.BoolType }

@Composable
private fun chatScreenEntry(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Missing string arguments fall back to empty strings, and a missing isGroup falls back to
    // false.
    val conversationId = entry.arguments?.getString("conversationId") ?: ""
    // The encoded form goes to the screen, while the routes built here and the search bus key use
    // the decoded id. A missing argument decodes to an empty string.
    val decodedId = URLDecoder.decode(conversationId, StandardCharsets.UTF_8.name())
    val isGroup = entry.arguments?.getBoolean("isGroup") ?: false
    val title = entry.arguments?.getString("title") ?: ""

    // Forward and merger-detail payloads are put on their buses before navigating, because those
    // routes carry no arguments to hold them.
    LinLanChatScreen(
        onOpenRealname = { controller.navigate(LinLanAppRoute.Realname.route) },
        conversationId = conversationId,
        title = title,
        isGroup = isGroup,
        onBack = { controller.popBackStack() },
        onOpenGroupDetail = { id, name -> controller.navigate(LinLanAppRoute.GroupDetail.create(id, name)) },
        onOpenFriendDetail = { id, name -> controller.navigate(LinLanAppRoute.FriendDetail.create(id, name)) },
        onForwardMessages = { msgs, isMerger, merTitle ->
                ForwardBus.setPending(ForwardPayload(msgs, isMerger, merTitle))
                controller.navigate(LinLanAppRoute.Forward.route)
            },
        onOpenMergerDetail = { msg ->
                MergerDetailBus.setPending(msg)
                controller.navigate(LinLanAppRoute.MergerDetail.route)
            },
        onPickContactCard = {
                controller.navigate(LinLanAppRoute.PickContactCard.create(decodedId, isGroup))
            },
        onOpenChatSearch = {
                controller.navigate(LinLanAppRoute.ChatSearch.create(decodedId))
            },
    )
}

internal val chatSearchStringArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

@Composable
private fun chatSearchEntry(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val conversationId = entry.arguments?.getString("conversationId") ?: ""
    val decodedId = URLDecoder.decode(conversationId, StandardCharsets.UTF_8.name())
    // A picked message is reported through ChatSearchBus with the decoded id and its msgID (empty
    // when null), and then this screen pops back.
    LinLanChatSearchScreen(
        conversationId = conversationId,
        onBack = { controller.popBackStack() },
        onSelectMessage = { msg ->
            ChatSearchBus.select(decodedId, msg.msgID ?: "")
            controller.popBackStack()
        },
    )
}

internal val stringTypeArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

internal val secondStringTypeArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }
