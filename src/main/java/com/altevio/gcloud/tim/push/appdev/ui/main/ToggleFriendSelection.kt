/*
 * A click handler that flips one friend's id in the shared selection, using the checked state
 * captured when the handler was built.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

internal class ToggleFriendSelection(
    private val checked: Boolean,
    private val selected: SnapshotStateList<String>,
    private val friend: LinLanImManager.SelectableContact,
    private val message: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        when {
            checked -> selected.remove(friend.userId)
            // An id is added only while fewer than 100 are selected; at 100 the limit message is
            // set instead.
            selected.size < 100 -> selected.add(friend.userId)
            else -> message.value = "最多选择 100 位好友"
        }
    }

}
