/*
 * Resumes a waiting coroutine with Unit on success, or with an exception that carries the error
 * code and description.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SetC2CMuteCallback(
    private val cont: CancellableContinuation<Unit>,
) : V2TIMCallback {
    override fun onSuccess() {
        // Skips the resume once the continuation is cancelled or already resumed, since a second
        // resume throws.
        if (cont.isActive) {
            cont.resume(Unit)
        }
    }

    override fun onError(code: Int, desc: String?) {
        if (cont.isActive) {
            cont.resumeWithException(Exception("设置免打扰失败($code): $desc"))
        }
    }
}
