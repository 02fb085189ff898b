package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.tencent.imsdk.v2.V2TIMMessage

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the chat screen's state so a pinned-message id can be passed as a plain callback. The
 * locating itself is done by locateMessage, launched from scope.
 */
internal class PinnedMessageLocate(
    private val scope: CoroutineScope,
    private val messages: SnapshotStateList<V2TIMMessage>,
    private val historyPageSize: Int,
    private val decodedConversationId: String,
    private val isGroup: Boolean,
    private val context: Context,
    private val listState: LazyListState,
    private val suppressBottomScroll: MutableState<Boolean>,
    private val highlightedMsgId: MutableState<String?>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        locateMessage(
            scope,
            messages,
            historyPageSize,
            decodedConversationId,
            isGroup,
            context,
            listState,
            suppressBottomScroll,
            highlightedMsgId,
            it,
        )
    }
}
