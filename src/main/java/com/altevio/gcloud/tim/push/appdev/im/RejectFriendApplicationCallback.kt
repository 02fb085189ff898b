/*
 * Turns the SDK's reject-friend-application result into a resumed coroutine. Success resumes with
 * Unit and does not inspect the returned operation result. An error resumes with an exception
 * holding the code and description.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMFriendOperationResult
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class RejectFriendApplicationCallback(
    private val cont: CancellableContinuation<Unit>,
) : V2TIMValueCallback<V2TIMFriendOperationResult> {
    override fun onSuccess(t: V2TIMFriendOperationResult?) {
        if (cont.isActive) {
            cont.resume(Unit)
        }
    }

    override fun onError(code: Int, desc: String?) {
        // The isActive check skips resuming once the continuation is cancelled or already
        // completed.
        if (cont.isActive) {
            cont.resumeWithException(
                Exception("拒绝失败($code): $desc"),
            )
        }
    }
}
