/*
 * Resumes the waiting coroutine with the total unread count, using 0 when the SDK passes null.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class TotalUnreadCountCallback(
    private val cont: CancellableContinuation<Long>,
) : V2TIMValueCallback<Long> {
    override fun onSuccess(t: Long?) {
        if (cont.isActive) {
            cont.resume(t ?: 0L)
        }
    }

    override fun onError(code: Int, desc: String?) {
        if (cont.isActive) {
            // A failure also gives 0, so it looks the same as having nothing unread.
            cont.resume(0L)
        }
    }
}
