package com.altevio.gcloud.tim.push.appdev.ui.main

import com.tencent.imsdk.v2.V2TIMMessage

/**
 * Click callback for a chat search result that passes [msg] to the given
 * [onResult] handler.
 *
 * @param onResult The result handler.
 * @property msg The [V2TIMMessage] handed to the result handler.
 */
internal class ChatSearchResultClick(
    private val onResult: (V2TIMMessage) -> Unit,
    private val msg: V2TIMMessage
) : () -> Unit {
    /**
     * Lets this object stand in wherever a no-argument lambda is expected; every call passes the
     * same stored message.
     */
    override operator fun invoke() {
        invokeResult()
    }

    /**
     * Calls the result handler with the [V2TIMMessage] instance.
     */
    private fun invokeResult() {
        onResult(msg)
    }
}
