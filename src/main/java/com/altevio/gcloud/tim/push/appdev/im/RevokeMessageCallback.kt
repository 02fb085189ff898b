/*
 * Turns the SDK's message-revoke result into a resumed coroutine. Success resumes with Unit, and
 * an error resumes with an exception carrying the code and description.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class RevokeMessageCallback(
    private val cont: CancellableContinuation<Unit>,
) : V2TIMCallback {
    override fun onSuccess() {
        if (cont.isActive) {
            cont.resume(Unit)
        }
    }

    override fun onError(code: Int, desc: String?) {
        // The isActive check skips resuming once the continuation is cancelled or already
        // completed.
        if (cont.isActive) {
            cont.resumeWithException(
                Exception("撤回失败($code): $desc"),
            )
        }
    }
}
