/*
 * Callback that resets the shared menu message to null, which is the same reset the copy and quote
 * actions perform.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState

import com.tencent.imsdk.v2.V2TIMMessage

internal class CloseMenuAction(
    private val menuMsg: MutableState<V2TIMMessage?>,
) : Function0<Unit> {
    override fun invoke() {
        menuMsg.value = null
    }
}
