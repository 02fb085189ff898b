package com.altevio.gcloud.tim.push.appdev.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.altevio.gcloud.tim.push.appdev.ui.main.ChatSearchBus
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanChatSearchScreen
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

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
