/*
 * Packs one page of the SDK's conversation list into LinLanImManager.ConversationPage and resumes
 * the waiting coroutine with it, or with an exception on error.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMConversationResult
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class FetchConversationPageCallback(
  private val cont: CancellableContinuation<LinLanImManager.ConversationPage>,
) : V2TIMValueCallback<V2TIMConversationResult> {
  override fun onSuccess(result: V2TIMConversationResult?) {
    if (!cont.isActive) return
    val list = result?.conversationList ?: emptyList()
    // A null result yields an empty list with next sequence 0 and isFinished true, so that page
    // reads as the last one.
    cont.resume(
      LinLanImManager.ConversationPage(
        list,
        result?.nextSeq ?: 0L,
        result?.isFinished ?: true,
      ),
    )
  }

  override fun onError(code: Int, desc: String?) {
    if (cont.isActive) {
      cont.resumeWithException(Exception("获取会话失败($code): $desc"))
    }
  }
}
