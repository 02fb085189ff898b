/*
 * Turns the SDK's delete-friend callback into a coroutine result: on success it notifies
 * friend-list watchers and resumes with Unit, and on error it resumes with an exception.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMFriendOperationResult
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class DeleteFriendCallback(
  private val cont: CancellableContinuation<Unit>,
) : V2TIMValueCallback<List<V2TIMFriendOperationResult>> {
  override fun onSuccess(result: List<V2TIMFriendOperationResult>?) {
    // The per-friend results are ignored, so success here reflects only that the SDK called
    // onSuccess, not the outcome for each friend.
    LinLanImManager.notifyFriendsChanged()
    if (cont.isActive) cont.resume(Unit)
  }

  override fun onError(code: Int, desc: String?) {
    if (cont.isActive) {
      cont.resumeWithException(Exception("删除好友失败($code): $desc"))
    }
  }
}
