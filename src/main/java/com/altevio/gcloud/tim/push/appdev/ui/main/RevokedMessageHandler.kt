package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.tencent.imsdk.v2.V2TIMMessage

/** Applies a live revoke callback to the messages of the active thread. */
internal class RevokedMessageHandler(
    private val messages: SnapshotStateList<V2TIMMessage>,
    private val decodedConversationId: String,
    private val isGroup: Boolean,
) : suspend (String) -> Unit {
    /**
     * This adapter lets a revoke callback be passed as a suspend (String) -> Unit. The list update
     * itself lives in applyRevokedMessage.
     */
    override suspend fun invoke(msgId: String) {
        applyRevokedMessage(messages, decodedConversationId, isGroup, msgId)
    }
}
