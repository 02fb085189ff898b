/*
 * Suspends a caller until the SDK finishes deleting a conversation, then resumes it with Unit or
 * with an exception holding the error code and description.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class DeleteConversationCallback(
  private val cont: CancellableContinuation<Unit>,
) : V2TIMCallback {
  override fun onSuccess() {
    // Conversation watchers are notified before the activity check, so the change is announced
    // even if the caller has gone away.
    LinLanImManager.notifyConversationsChanged()
    if (cont.isActive) cont.resume(Unit)
  }

  override fun onError(code: Int, desc: String?) {
    if (cont.isActive) {
      cont.resumeWithException(Exception("删除会话失败($code): $desc"))
    }
  }
}
