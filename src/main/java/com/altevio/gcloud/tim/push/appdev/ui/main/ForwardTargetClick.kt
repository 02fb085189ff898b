/*
 * Click handler for one forward target: in multi-select mode it passes the target's key, the
 * selection list and the sending flag to toggleForwardTarget; otherwise it passes the target's
 * receiver, group id and title to onPicked.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ForwardTargetClick(
    private val multiSelect: Boolean,
    private val item: ForwardTarget,
    private val onPicked: (receiver: String?, groupId: String?, title: String) -> Unit,
    private val selectedKeys: SnapshotStateList<String>,
    private val sending: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (multiSelect) toggleForwardTarget(selectedKeys, sending, item.key)
        else onPicked(item.receiver, item.groupId, item.title)
    }
}
