/*
 * A checkbox change handler for one friend, where a false value removes the friend's id from the
 * shared selection.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

internal class ToggleFriendSelectionChange(
    private val selected: SnapshotStateList<String>,
    private val friend: LinLanImManager.SelectableContact,
    private val checked: Boolean,
    private val message: MutableState<String?>
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        when {
            !value -> selected.remove(friend.userId)
            // The id is added only if the captured checked flag is false and fewer than 100 ids
            // are selected; every other true value sets the limit message.
            !checked && selected.size < 100 -> selected.add(friend.userId)
            else -> message.value = "最多选择 100 位好友"
        }
    }

}
