/*
 * Callback that receives a new checkbox state: true adds the friend's userId to the shared invite
 * selection, and false removes it.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

private class InviteSelectionChange(
    @JvmField val selectedInvite: SnapshotStateList<String>,
    @JvmField val friend: LinLanImManager.SelectableContact
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        // add does not check for duplicates, and remove drops only the first matching entry.
        if (checked) selectedInvite.add(friend.userId) else selectedInvite.remove(friend.userId)
    }
}
