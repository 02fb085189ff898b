/*
 * Click handler that, on each invocation, launches a coroutine to add the searched user as a
 * friend through the IM manager, then shows the outcome text in the shared message state and a
 * short toast; on failure, only the message state is set, to the error's message.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.altevio.gcloud.tim.push.appdev.data.model.SearchUserResult
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class AddFriendAction(
    private val scope: CoroutineScope,
    private val user: SearchUserResult,
    private val context: Context,
    private val friendIds: SnapshotStateList<String>,
    private val message: MutableState<String?>
) : () -> Unit {
    override fun invoke() = launchAddFriend()

    private fun launchAddFriend() {
        scope.launch {
            runCatching {
                LinLanImManager.addFriend(user.imUserId)
            }.onSuccess { outcome ->
                message.value = outcome.toast
                Toast.makeText(context, outcome.toast, Toast.LENGTH_SHORT).show()
                // Direct adds and existing friendships both mean the user is now a friend; the
                // contains check stops repeated taps from adding duplicate ids.
                if (
                    (outcome == LinLanImManager.AddFriendOutcome.AddedDirectly ||
                        outcome == LinLanImManager.AddFriendOutcome.AlreadyFriends) &&
                    !friendIds.contains(user.imUserId)
                ) {
                    friendIds += user.imUserId
                }
            }.onFailure { error ->
                message.value = error.message
            }
        }
    }
}
