/*
 * Hands the SDK's conversation lookup to a coroutine as a nullable value; because errors also
 * resume with null, a caller cannot tell a missing conversation from a failed lookup.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class FetchConversationOrNullCallback(
  private val cont: CancellableContinuation<V2TIMConversation?>,
) : V2TIMValueCallback<V2TIMConversation> {
  override fun onSuccess(conversation: V2TIMConversation?) {
    if (cont.isActive) cont.resume(conversation)
  }

  override fun onError(code: Int, desc: String?) {
    if (cont.isActive) {
      // 失败时不抛错，返回 null
      cont.resume(null)
    }
  }
}
