/*
 * Callback that sets the message as the current quote target and then clears the shared menu
 * message.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState

import com.tencent.imsdk.v2.V2TIMMessage

internal class QuoteMessageAction(
    private val msg: V2TIMMessage,
    private val quoteTarget: MutableState<V2TIMMessage?>,
    private val menuMsg: MutableState<V2TIMMessage?>,
) : Function0<Unit> {
    override fun invoke() {
        quoteTarget.value = msg
        menuMsg.value = null
    }
}
