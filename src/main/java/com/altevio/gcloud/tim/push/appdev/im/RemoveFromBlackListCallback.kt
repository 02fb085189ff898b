/*
 * Turns the SDK's remove-from-blacklist result into a resumed coroutine. Success resumes with
 * Unit, and an error resumes with an exception holding the code and description.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMFriendOperationResult
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class RemoveFromBlackListCallback(
    private val cont: CancellableContinuation<Unit>,
) : V2TIMValueCallback<List<V2TIMFriendOperationResult>> {
    override fun onSuccess(t: List<V2TIMFriendOperationResult>?) {
        // The friends-changed notice runs before the isActive check, whether or not the coroutine
        // is still waiting. It also runs without looking at the per-user results in t.
        LinLanImManager.notifyFriendsChanged()
        if (cont.isActive) {
            cont.resume(Unit)
        }
    }

    override fun onError(code: Int, desc: String?) {
        if (cont.isActive) {
            cont.resumeWithException(
                Exception("移出黑名单失败($code): $desc"),
            )
        }
    }
}
