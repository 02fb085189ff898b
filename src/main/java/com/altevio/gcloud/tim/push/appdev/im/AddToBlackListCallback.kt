/*
 * Adapts the SDK's add-to-blacklist callback to a coroutine, resuming with Unit on success and
 * with an exception on error.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMFriendOperationResult
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class AddToBlackListCallback(private val cont: CancellableContinuation<Unit>) :
    V2TIMValueCallback<List<V2TIMFriendOperationResult>> {
  override fun onSuccess(t: List<V2TIMFriendOperationResult>?) {
    // Friend-list watchers are notified on every success, even when the caller's coroutine is no
    // longer active; the per-user result list is not inspected.
    LinLanImManager.notifyFriendsChanged()
    if (cont.isActive) cont.resume(Unit)
  }

  override fun onError(code: Int, desc: String?) {
    if (cont.isActive) {
      cont.resumeWithException(Exception("拉黑失败($code): $desc"))
    }
  }
}
