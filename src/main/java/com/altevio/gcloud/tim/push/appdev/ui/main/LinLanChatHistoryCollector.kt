/*
 * Reacts to a flow of reached-top signals by calling loadOlderHistory for an earlier page of
 * messages. It holds the message list, list state, page size and three flags, and hands all of
 * them on unchanged. Changes made to those flags are seen by the caller that created it.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tencent.imsdk.v2.V2TIMMessage
import kotlinx.coroutines.flow.FlowCollector

/**
 * 拉取更早一页消息。
 */
internal class LinLanChatHistoryCollector(
    private val messages: SnapshotStateList<V2TIMMessage>,
    private val listState: LazyListState,
    private val decodedConversationId: String,
    private val historyPageSize: Int,
    private val historyLoading: MutableState<Boolean>,
    private val historyEndReached: MutableState<Boolean>,
    private val suppressBottomScroll: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(reachedTop: Boolean) {
        // False signals are ignored, and the next value is handled only after loading returns.
        if (!reachedTop) return
        loadOlderHistory(
            messages,
            listState,
            decodedConversationId,
            historyPageSize,
            historyLoading,
            historyEndReached,
            suppressBottomScroll,
        )
    }
}
