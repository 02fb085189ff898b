/*
 * Resumes a coroutine with the read receipts the SDK returns.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMMessageReceipt
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class FetchReadReceiptsCallback(
    private val cont: CancellableContinuation<List<V2TIMMessageReceipt>>,
) : V2TIMValueCallback<List<V2TIMMessageReceipt>> {
    override fun onSuccess(value: List<V2TIMMessageReceipt>?) {
        if (cont.isActive) cont.resume(value ?: emptyList())
    }
    override fun onError(code: Int, desc: String?) {
        // Errors resume with an empty list, so a failed fetch looks the same as having no
        // receipts.
        if (cont.isActive) cont.resume(emptyList())
    }
}
