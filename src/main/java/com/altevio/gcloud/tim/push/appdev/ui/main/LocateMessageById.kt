/*
 * Gives message locating an entry point that takes the message id first and hands it to
 * locateMessage, which does all the work, together with the list, paging, conversation, scroll and
 * highlight state.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tencent.imsdk.v2.V2TIMMessage
import kotlinx.coroutines.CoroutineScope

/**
 * The two MutableState parameters are passed as the same objects, so any value locateMessage
 * writes to them reaches the caller.
 */
internal fun locateMessageById(
    msgId: String,
    scope: CoroutineScope,
    messages: SnapshotStateList<V2TIMMessage>,
    historyPageSize: Int,
    decodedConversationId: String,
    isGroup: Boolean,
    context: Context,
    listState: LazyListState,
    suppressBottomScroll: MutableState<Boolean>,
    highlightedMsgId: MutableState<String?>,
) {
    // Passes every argument through unchanged. Named arguments keep this correct even though msgId
    // comes first here and last in the call.
    locateMessage(
        scope = scope,
        messages = messages,
        historyPageSize = historyPageSize,
        decodedConversationId = decodedConversationId,
        isGroup = isGroup,
        context = context,
        listState = listState,
        suppressBottomScroll = suppressBottomScroll,
        highlightedMsgId = highlightedMsgId,
        msgId = msgId,
    )
}
