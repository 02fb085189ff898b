/*
 * Maps the result of an add-friend request onto LinLanImManager.AddFriendOutcome and resumes the
 * waiting coroutine with it; result codes other than 0, 30515 and 30539, as well as SDK errors,
 * resume it with an exception instead.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMFriendOperationResult
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class AddFriendOutcomeCallback(
  private val cont: CancellableContinuation<LinLanImManager.AddFriendOutcome>,
) : V2TIMValueCallback<V2TIMFriendOperationResult> {
  override fun onSuccess(result: V2TIMFriendOperationResult?) {
    if (!cont.isActive) return
    // 无结果时按待确认处理
    val code = result?.resultCode ?: 30539
    when (code) {
      0 -> cont.resume(LinLanImManager.AddFriendOutcome.AddedDirectly)
      30515 -> cont.resume(LinLanImManager.AddFriendOutcome.AlreadyFriends)
      30539 -> cont.resume(LinLanImManager.AddFriendOutcome.PendingConfirm)
      else -> {
        // For any other code, the SDK's resultInfo text is used if it is non-blank after trimming;
        // otherwise the message shows the raw code, so code 12 with blank info gives 添加好友失败(12).
        val raw = result?.resultInfo?.trim().orEmpty()
        val msg =
          raw.ifBlank { "添加好友失败(${result?.resultCode})" }
        cont.resumeWithException(Exception(msg))
      }
    }
  }

  override fun onError(code: Int, desc: String?) {
    if (cont.isActive) {
      cont.resumeWithException(Exception("添加好友失败($code): $desc"))
    }
  }
}
