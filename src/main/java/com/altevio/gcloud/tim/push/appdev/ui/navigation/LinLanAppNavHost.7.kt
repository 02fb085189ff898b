package com.altevio.gcloud.tim.push.appdev.ui.navigation

import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.altevio.gcloud.tim.push.appdev.ui.main.ForwardBus
import com.altevio.gcloud.tim.push.appdev.ui.main.ForwardTarget
import com.altevio.gcloud.tim.push.appdev.ui.main.ForwardTargetScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.LinLanMergerDetailScreen
import com.altevio.gcloud.tim.push.appdev.ui.main.MergerDetailBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object LinLanAppNavHost {
  @Composable
  private fun forwardSelectorContent(
    controller: NavHostController,
    context: android.content.Context,
    scope: CoroutineScope,
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    ForwardTargetScreen(
      onClose = { forwardSelectorBack(controller) },
      onMultiTargetsSelected = { targets -> forwardTargetsSelected(controller, context, scope, targets) },
      screenTitle = "选择会话",
      showGroupList = true,
    )
  }

  private fun forwardSelectorBack(controller: NavHostController) {
    // Clearing the shared payload on close keeps the next selector from picking up a stale
    // forward.
    ForwardBus.pending = null
    controller.popBackStack()
  }

  private fun forwardTargetsSelected(controller: NavHostController, context: android.content.Context, scope: CoroutineScope, targets: List<ForwardTarget>) {
    // The pending payload is read and then cleared before anything else, so a repeated callback
    // finds null and only pops instead of forwarding the same content twice.
    val pending = ForwardBus.pending
    ForwardBus.pending = null
    // With nothing pending or no targets chosen, the selector simply closes and nothing is sent.
    if (pending == null || targets.isEmpty()) {
      controller.popBackStack()
      return
    }
    Toast.makeText(context, "正在转发…", Toast.LENGTH_SHORT).show()
    // Forwarding runs in the caller's scope, so it is cancelled if that scope ends; the toast is
    // shown before the work starts.
    scope.launch { forwardToTargets(targets, pending, controller, context) }
  }

  @Composable
  private fun mergerDetailContent(controller: NavHostController, animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
    LinLanMergerDetailScreen(onBack = { mergerDetailBack(controller) })
  }

  private fun mergerDetailBack(controller: NavHostController) {
    // The merger payload is cleared on close so a later detail screen does not show old content.
    MergerDetailBus.pending = null
    controller.popBackStack()
  }

  // Declares a route argument as a string.
  private fun stringArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.StringType
  }

  // Declares a route argument as a boolean.
  private fun boolArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.BoolType
  }

  @Composable
  private fun chatContent(
    controller: NavHostController,
    scope: CoroutineScope,
    context: android.content.Context,
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
      val encodedId = entry.arguments?.getString("conversationId") ?: ""
      // Route ids arrive URL-encoded, so "a%20b" decodes to "a b"; a '+' also decodes to a space.
      val decodedId = URLDecoder.decode(encodedId, StandardCharsets.UTF_8.name())
      // Without arguments the chat is treated as one-to-one.
      val isGroup = entry.arguments?.getBoolean("isGroup") ?: false
      // A "c2c_" or "group_" prefix is dropped, so "group_42" becomes "42"; ids without either
      // prefix stay unchanged.
      val rawId = decodedId.removePrefix("c2c_").removePrefix("group_")
      ForwardTargetScreen(
        onClose = { chatBack(controller) },
        onSelectNameCard = { uid, gid, name -> forwardNameSelected(scope, isGroup, rawId, context, controller, uid, gid, name) },
        screenTitle = "选择名片",
        showNameCardTab = true,
      )
  }

  private fun chatBack(controller: NavHostController) {
    controller.popBackStack()
  }

  private fun forwardNameSelected(scope: CoroutineScope, isGroup: Boolean, rawId: String, context: android.content.Context, controller: NavHostController, uid: String?, gid: String?, name: String) {
    // The card payload is taken from uid; a null uid ends here without forwarding or closing the
    // screen.
    val cardJson = uid ?: return
    scope.launch { forwardToChat(cardJson, name, isGroup, rawId, context, controller) }
  }

  @Composable
  private fun groupContent(
    controller: NavHostController,
    scope: CoroutineScope,
    context: android.content.Context,
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
      val encodedId = entry.arguments?.getString("groupId") ?: ""
      // Both the id and the title are encoded in the route and must be decoded before use.
      val groupId = URLDecoder.decode(encodedId, StandardCharsets.UTF_8.name())
      val encodedTitle = entry.arguments?.getString("title") ?: ""
      val groupTitle = URLDecoder.decode(encodedTitle, StandardCharsets.UTF_8.name())
      ForwardTargetScreen(
        onClose = { groupBack(controller) },
        onSelectNameCard = { uid, gid, name -> forwardGroupSelected(scope, groupId, groupTitle, context, controller, uid, gid, name) },
      )
  }

  private fun groupBack(controller: NavHostController) {
    controller.popBackStack()
  }

  private fun forwardGroupSelected(scope: CoroutineScope, groupId: String, groupTitle: String, context: android.content.Context, controller: NavHostController, uid: String?, gid: String?, name: String) {
    scope.launch { forwardToGroup(uid, gid, groupId, groupTitle, context, name, controller) }
  }

}
