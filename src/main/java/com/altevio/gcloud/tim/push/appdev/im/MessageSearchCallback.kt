/*
 * Resumes a coroutine with a message search result from the SDK; both an SDK error and a null
 * result resume it with an exception, so a returned value is never null.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMMessageSearchResult
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class MessageSearchCallback(
  private val cont: CancellableContinuation<V2TIMMessageSearchResult>,
) : V2TIMValueCallback<V2TIMMessageSearchResult> {
  override fun onSuccess(result: V2TIMMessageSearchResult?) {
    if (cont.isActive) {
      // The continuation's type is non-null, so a null result cannot be passed through and is
      // raised as an exception instead.
      if (result == null) {
        cont.resumeWithException(Exception("搜索结果为空"))
      } else {
        cont.resume(result)
      }
    }
  }

  override fun onError(code: Int, desc: String?) {
    if (cont.isActive) {
      cont.resumeWithException(Exception("搜索消息失败($code): $desc"))
    }
  }
}
