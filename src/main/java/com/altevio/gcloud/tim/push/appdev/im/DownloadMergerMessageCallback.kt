/*
 * Resumes a coroutine with the messages downloaded from a merged message, or with an exception on
 * an SDK error.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class DownloadMergerMessageCallback(
  private val cont: CancellableContinuation<List<V2TIMMessage>>,
) : V2TIMValueCallback<List<V2TIMMessage>> {
  override fun onSuccess(messages: List<V2TIMMessage>?) {
    // A null list from the SDK becomes an empty list, so callers always receive a non-null List.
    if (cont.isActive) cont.resume(messages ?: emptyList())
  }

  override fun onError(code: Int, desc: String?) {
    if (cont.isActive) {
      cont.resumeWithException(Exception("加载聊天记录失败($code): $desc"))
    }
  }
}
