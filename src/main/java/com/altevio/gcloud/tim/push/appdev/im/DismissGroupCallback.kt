/*
 * Waits for the SDK to dismiss a group; on success it notifies conversation watchers and then
 * resumes the coroutine with Unit.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class DismissGroupCallback(private val cont: CancellableContinuation<Unit>) : V2TIMCallback {
  override fun onSuccess() {
    LinLanImManager.notifyConversationsChanged()
    if (cont.isActive) cont.resume(Unit)
  }

  override fun onError(code: Int, desc: String?) {
    // The error message keeps the SDK code and description, so a failure can be traced back to the
    // SDK error.
    if (cont.isActive) {
      cont.resumeWithException(Exception("解散群失败($code): $desc"))
    }
  }
}
