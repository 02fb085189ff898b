/*
 * Finishes the second attempt at a group-attribute update: success resumes normally, and failure
 * reports both attempts.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SetGroupAttributesRetryCallback(
    private val cont: CancellableContinuation<Unit>,
    private val code: Int,
    private val desc: String?,
) : V2TIMCallback {
    override fun onSuccess() {
        if (cont.isActive) {
            cont.resume(Unit)
        }
    }

    override fun onError(errorCode: Int, errorDesc: String?) {
        if (cont.isActive) {
            cont.resumeWithException(
                Exception("设置群属性失败($code/$errorCode): $desc / $errorDesc"),
            )
        }
    }
}
