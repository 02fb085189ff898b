/*
 * Works like CreateCommunityGroupIdCallback: a non-blank group ID resumes the coroutine, while a
 * null or blank ID or an SDK error resumes it with an exception.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class CreatePublicGroupCallback(private val cont: CancellableContinuation<String>) : V2TIMValueCallback<String> {
  override fun onSuccess(groupId: String?) {
    if (cont.isActive) {
      // isNullOrBlank smart-casts groupId to a non-null String, which is what resume needs for a
      // Continuation<String>.
      if (!groupId.isNullOrBlank()) cont.resume(groupId)
      else cont.resumeWithException(Exception("创建群失败：空 groupId"))
    }
  }

  override fun onError(code: Int, desc: String?) {
    if (cont.isActive) {
      cont.resumeWithException(Exception(LinLanImManager.formatImCreateGroupError(code, desc)))
    }
  }
}
