/*
 * Entry point for reloading the contact tab; it forwards the scope, the friend list and the
 * apply-count state unchanged to contactTabReload.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tencent.imsdk.v2.V2TIMFriendInfo
import kotlinx.coroutines.CoroutineScope

internal suspend fun reloadContactTab(
    scope: CoroutineScope,
    friends: SnapshotStateList<V2TIMFriendInfo>,
    applyCount: MutableIntState,
) = contactTabReload(scope, friends, applyCount)
