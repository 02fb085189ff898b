/*
 * Creates a community group for the create-group screen. creating stays true while the call runs,
 * and any old message is cleared first. On success the new id and name go to onCreated; on failure
 * the throwable's message is shown.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

internal suspend fun createGroupAction(
    creating: MutableState<Boolean>,
    message: MutableState<String?>,
    name: String,
    selected: SnapshotStateList<String>,
    onCreated: (String, String) -> Unit,
    createdGroupId: MutableState<String?>
) {
    creating.value = true
    message.value = null
    runCatching {
        // toList copies the ids, so later selection edits do not reach the call.
        LinLanImManager.createCommunityGroup(name, selected.toList())
    }.onSuccess { id ->
        onCreated(id, name)
    }.onFailure { throwable ->
        // The group may exist even though adding members failed
        if (throwable is LinLanImManager.PartialGroupCreation) {
            createdGroupId.value = throwable.groupId
        }
        message.value = throwable.message
    }
    // This is reset after both success and failure, so the screen leaves its busy state.
    creating.value = false
}
