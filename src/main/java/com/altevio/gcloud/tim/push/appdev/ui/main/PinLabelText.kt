/*
 * Chooses the pin menu label for one message by checking whether its ID appears in the given pin
 * list; a match shows the unpin text.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altevio.gcloud.tim.push.appdev.data.local.PinnedMessage
import com.tencent.imsdk.v2.V2TIMMessage

internal class PinLabelText(
        private val pins: List<PinnedMessage>,
        private val msg: V2TIMMessage
) {
    /**
     * 根据是否已置顶显示「置顶」或「取消置顶」。
     */
    @Composable
    operator fun invoke() {
        // A null ID becomes an empty string before matching.
        val mid = msg.getMsgID().orEmpty()
        val alreadyPinned = pins.any { it.msgId == mid }
        Text(text = if (alreadyPinned) "取消置顶" else "置顶")
    }
}
