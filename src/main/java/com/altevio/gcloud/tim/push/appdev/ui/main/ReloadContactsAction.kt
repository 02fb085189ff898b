/*
 * A suspending entry point that passes the friends list and message state straight to
 * reloadContacts and adds no logic of its own.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

internal suspend fun reloadContactsAction(
    friends: SnapshotStateList<LinLanImManager.SelectableContact>,
    message: MutableState<String?>
) {
    reloadContacts(friends, message)
}
