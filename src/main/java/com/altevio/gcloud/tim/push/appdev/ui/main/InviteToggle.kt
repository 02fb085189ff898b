/*
 * Click callback that flips the friend's membership in the invite selection, based on the checked
 * state captured when the instance was built.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

private class InviteToggle(
    @JvmField val checked: Boolean,
    @JvmField val selectedInvite: SnapshotStateList<String>,
    @JvmField val friend: LinLanImManager.SelectableContact
) : Function0<Unit> {
    override fun invoke() {
        // The branch follows the captured checked value, not the list's current contents, so a
        // stale instance acts on the old state.
        if (checked) selectedInvite.remove(friend.userId) else selectedInvite.add(friend.userId)
    }
}
