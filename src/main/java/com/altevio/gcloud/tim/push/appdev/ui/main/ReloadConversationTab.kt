/*
 * Entry point for reloading the conversation tab; it hands the same scope, conversation list, API
 * client and profile state to conversationTabReload unchanged and returns whatever that call
 * returns.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.altevio.gcloud.tim.push.appdev.data.model.ChatProfile
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import com.tencent.imsdk.v2.V2TIMConversation
import kotlinx.coroutines.CoroutineScope

internal suspend fun reloadConversationTab(
    scope: CoroutineScope,
    items: SnapshotStateList<V2TIMConversation>,
    api: LinLanApiClient,
    profile: MutableState<ChatProfile?>,
) = conversationTabReload(scope, items, api, profile)
