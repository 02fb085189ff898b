/*
 * Resumes a coroutine with the messages the SDK finds, or with an exception that holds the code
 * and description.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class FindMessagesCallback(
    private val cont: CancellableContinuation<List<V2TIMMessage>>,
) : V2TIMValueCallback<List<V2TIMMessage>> {
    override fun onSuccess(t: List<V2TIMMessage>?) {
        // A null list resumes as empty.
        if (cont.isActive) cont.resume(t ?: emptyList())
    }
    override fun onError(code: Int, desc: String?) {
        if (cont.isActive) cont.resumeWithException(Exception("查找消息失败($code): $desc"))
    }
}
