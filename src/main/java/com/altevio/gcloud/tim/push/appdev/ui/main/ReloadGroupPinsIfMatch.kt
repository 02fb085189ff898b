/*
 * Reloads the group's pinned messages into cloudPins only when the given id equals groupId; any
 * other id returns without doing anything.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.local.PinnedMessage

internal suspend fun reloadGroupPinsIfMatch(
    id: String,
    groupId: String,
    isGroup: Boolean,
    cloudPins: MutableState<List<PinnedMessage>>,
) {
    if (id != groupId) return
    reloadGroupPins(
        isGroup = isGroup,
        groupId = groupId,
        cloudPins = cloudPins,
    )
}
