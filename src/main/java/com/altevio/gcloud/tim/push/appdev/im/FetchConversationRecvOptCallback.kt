/*
 * Adapts the SDK's conversation lookup to a suspended coroutine, resuming it with that
 * conversation's receive option.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class FetchConversationRecvOptCallback(
    private val cont: CancellableContinuation<Int>,
) : V2TIMValueCallback<V2TIMConversation> {
    override fun onSuccess(t: V2TIMConversation?) {
        if (cont.isActive) cont.resume(t?.recvOpt ?: 0)
    }
    override fun onError(code: Int, desc: String?) {
        // Failure resumes with 0, the same value a null conversation gives, instead of throwing.
        if (cont.isActive) cont.resume(0)
    }
}
