/*
 * Builds the per-index content lambda for a lazy list of selectable contacts. Each row reads and
 * edits one shared SnapshotStateList of user ids. Because contains reads snapshot state during
 * composition, a change to the selection recomposes the affected row, so its checked value stays
 * current.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

/** Invite list row: clicking the row or its checkbox toggles the friend's user id in [selectedInvite]. */
internal fun selectableInviteItem(
    items: List<LinLanImManager.SelectableContact>,
    selectedInvite: SnapshotStateList<String>,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val friend = items[i]
    val checked = selectedInvite.contains(friend.userId)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Toggles based on the checked value captured at composition, which recomposition
                // keeps in step with selectedInvite.
                if (checked) selectedInvite.remove(friend.userId) else selectedInvite.add(friend.userId)
            }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox gets the requested new state, so it adds or removes by that value rather
        // than by the captured flag.
        Checkbox(
            checked = checked,
            onCheckedChange = {
                if (it) selectedInvite.add(friend.userId) else selectedInvite.remove(friend.userId)
            },
        )
        // The friend's display name is shown beside the checkbox.
        Text(friend.displayName)
    }
}
