/*
 * Renders one conversation row in a lazy list by index and wires its three actions. Opening goes
 * through a remembered ConversationClick. Pinning launches a coroutine on the given scope and
 * toasts the outcome. Deleting only stores the conversation in the shared deleteTarget state for
 * other code to act on.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMConversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConversationItemContent(
    private val items: List<V2TIMConversation>,
    private val onOpenChat: (String, String, Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val deleteTarget: MutableState<V2TIMConversation?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val conv = items[index]
        val openChat = remember(conv, onOpenChat) { ConversationClick(conv, onOpenChat) }
        val pin =
            remember(conv, scope, context) {
                {
                    // The new pin state is fixed when the lambda runs. A click on an unpinned
                    // conversation always requests pinned, even if isPinned changes before the
                    // coroutine runs.
                    val target = !conv.isPinned
                    scope.launch {
                        val r =
                            runCatching {
                                LinLanImManager.pinConversation(conv.conversationID, target)
                            }
                        r.onSuccess {
                            Toast
                                .makeText(
                                    context,
                                    if (target) "已置顶" else "已取消置顶",
                                    Toast.LENGTH_SHORT,
                                ).show()
                        }
                        // runCatching turns any error thrown by pinConversation into a toast with
                        // its message, or a fallback text when the message is null.
                        r.exceptionOrNull()?.let {
                            Toast
                                .makeText(context, it.message ?: "置顶失败", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
            }
        val delete = remember(conv) { { deleteTarget.value = conv } }
        ConversationRow(conv, openChat, pin, delete)
    }
}
