/*
 * Bridges the IM SDK's accept-friend-application callback into a suspended coroutine, resuming it
 * with Unit on success or with an exception carrying the error code and description.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMFriendOperationResult
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class AcceptFriendApplicationCallback(
  private val cont: CancellableContinuation<Unit>,
) : V2TIMValueCallback<V2TIMFriendOperationResult> {
  override fun onSuccess(result: V2TIMFriendOperationResult?) {
    // The isActive check avoids resuming a continuation that is no longer active, such as one
    // cancelled by its caller; every callback here uses the same guard.
    if (cont.isActive) cont.resume(Unit)
  }

  override fun onError(code: Int, desc: String?) {
    if (cont.isActive) {
      cont.resumeWithException(Exception("接受失败($code): $desc"))
    }
  }
}
