/*
 * Fills the invite picker with selectable contacts who are not yet group members, then opens it
 * with nothing selected. On failure, friends and selection stay untouched and only `message` is
 * set.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo

internal suspend fun loadInviteCandidates(
    members: List<V2TIMGroupMemberFullInfo>,
    friends: SnapshotStateList<LinLanImManager.SelectableContact>,
    selectedInvite: SnapshotStateList<String>,
    showInvite: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // Member ids go into a set so each contact's membership check is a hash lookup.
    val currentIds = members.map { it.userID }.toSet()
    runCatching { LinLanImManager.fetchSelectableContacts() }
        .onSuccess {
            friends.clear()
            // For example, with members {a, b} and contacts [a, c], only c remains.
            friends.addAll(it.filter { c -> c.userId !in currentIds })
            selectedInvite.clear()
            showInvite.value = true
        }
        .onFailure { message.value = it.message }
}
