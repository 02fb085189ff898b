/*
 * Resumes a coroutine with the group ID the SDK returns after creating a group, and treats a null
 * or blank ID as a failure.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class CreateCommunityGroupIdCallback(
  private val cont: CancellableContinuation<String>,
) : V2TIMValueCallback<String> {
  override fun onSuccess(id: String?) {
    if (!cont.isActive) return
    if (!id.isNullOrBlank()) {
      cont.resume(id)
    } else {
      cont.resumeWithException(Exception("创建群失败：空 groupId"))
    }
  }

  override fun onError(code: Int, desc: String?) {
    if (cont.isActive) {
      // The error text comes from LinLanImManager.formatImCreateGroupError, which
      // CreatePublicGroupCallback shares.
      cont.resumeWithException(Exception(LinLanImManager.formatImCreateGroupError(code, desc)))
    }
  }
}
