/*
 * Renders one pending friend application as a lazy-list row, picked from items by index, with
 * accept and reject buttons. Each button launches a coroutine on the given scope and calls the IM
 * manager. It then writes either a confirmation or the error text to the shared message state, and
 * on success also calls reload.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMFriendApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The row data comes from items by index; applications is not read here and is only passed on to
 * reload.
 */
private class FriendRequestItem(
    private val items: List<V2TIMFriendApplication>,
    private val scope: CoroutineScope,
    private val messageState: MutableState<String?>,
    private val applications: SnapshotStateList<V2TIMFriendApplication>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val application = items[index]
        // The headline falls back to the user ID when the nickname is null, empty or whitespace.
        // For example, a nickname of "  " shows the user ID.
        ListItem(
            headlineContent = {
                Text(
                    application.nickname?.takeIf { it.isNotBlank() } ?: application.userID,
                )
            },
            supportingContent = {
                Text(application.userID + "\n" + formatTimestamp(application.addTime))
            },
            trailingContent = {
                Row {
                    TextButton(
                        onClick = {
                            scope.launch {
                                // runCatching captures any exception from the accept call, so it
                                // is recorded below instead of failing the coroutine.
                                val result = runCatching {
                                    LinLanImManager.acceptFriendApplication(application)
                                }
                                if (result.isSuccess) {
                                    messageState.value = "已同意"
                                    // Reload runs only after a successful call and after the
                                    // confirmation message has been set.
                                    reload(scope, applications, messageState)
                                }
                                // Only one of the success branch and this branch runs; a throwable
                                // with no message sets the state to null.
                                result.exceptionOrNull()?.let { throwable ->
                                    messageState.value = throwable.message
                                }
                            }
                        },
                        content = { Text("同意") },
                    )
                    // Mirrors the accept button, calling the reject API with the same success and
                    // error handling.
                    TextButton(
                        onClick = {
                            scope.launch {
                                val result = runCatching {
                                    LinLanImManager.rejectFriendApplication(application)
                                }
                                if (result.isSuccess) {
                                    messageState.value = "已拒绝"
                                    reload(scope, applications, messageState)
                                }
                                result.exceptionOrNull()?.let { throwable ->
                                    messageState.value = throwable.message
                                }
                            }
                        },
                        content = { Text("拒绝") },
                    )
                }
            },
        )
    }
}
