/*
 * Toggles one message in the forward selection, which is held as a Compose snapshot list of ids,
 * refusing messages that cannot be forwarded and limiting how many ids the list may hold.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.altevio.gcloud.tim.push.appdev.core.LinLanReliability
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMMessage

/** Adds or removes a message from the current forward batch and enforces the local selection cap. */
internal class ForwardSelectAction(
    private val msgId: String,
    private val msg: V2TIMMessage,
    private val context: Context,
    private val selected: Boolean,
    private val selectedMsgIds: SnapshotStateList<String>,
) : () -> Unit {
    override fun invoke() {
        if (msgId.isBlank() || !LinLanImManager.canForwardMessage(msg)) {
            Toast.makeText(context, "该消息无法转发", Toast.LENGTH_SHORT).show()
            return
        }
        // Removal is checked first, so deselecting still works when the list is full. An add
        // happens only while fewer than MAX_FORWARD_MESSAGES ids are held: with a cap of 50, 49
        // held ids allow one more, and 50 held ids are refused with a toast.
        if (selected) {
            selectedMsgIds.remove(msgId)
        } else if (selectedMsgIds.size >= LinLanReliability.MAX_FORWARD_MESSAGES) {
            Toast.makeText(context, "最多选择 50 条消息", Toast.LENGTH_SHORT).show()
        } else {
            selectedMsgIds.add(msgId)
        }
    }
}
