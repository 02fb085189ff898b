/*
 * Collects a flow of read-receipt batches for the open chat. For each pair, it hands the receipt
 * list and the Boolean flag to applyReadReceipts, together with the thread's peer id, the group
 * flag and the snapshot state that records which of the peer's messages have been read.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.tencent.imsdk.v2.V2TIMMessageReceipt

import kotlinx.coroutines.flow.FlowCollector

/** Applies incoming read receipts to the peer read state of the active thread. */
internal class ReadReceiptCollector<T>(
    private val isGroup: Boolean,
    private val peerId: String,
    private val peerReadIDs: SnapshotStateList<String>,
    private val peerReadThrough: MutableLongState,
) : FlowCollector<Pair<List<V2TIMMessageReceipt>, Boolean>> {
    override suspend fun emit(value: Pair<List<V2TIMMessageReceipt>, Boolean>) {
        applyReadReceipts(isGroup, peerId, peerReadIDs, peerReadThrough, value.first, value.second)
    }
}
