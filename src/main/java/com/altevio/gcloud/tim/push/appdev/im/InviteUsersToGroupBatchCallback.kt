/*
 * Turns the SDK's batch invite result into a coroutine outcome that succeeds only when every
 * returned row has an accepted result code; any other row, or an SDK error, resumes the
 * continuation with an exception.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMGroupMemberOperationResult
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Suspend callback: batch invite to group. */
internal class InviteUsersToGroupBatchCallback(
    private val cont: CancellableContinuation<Unit>,
) : V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> {

    override fun onSuccess(results: List<V2TIMGroupMemberOperationResult>?) {
        if (!cont.isActive) {
            return
        }
        // results 1 and 2 are accepted; anything else counts as not joined
        val failed = (results ?: emptyList()).filter { row ->
            row.result != 1 && row.result != 2
        }
        // Example: results 1, 2 and 3 leave one failed row, so the call fails; a null list counts
        // as empty and succeeds.
        if (failed.isNotEmpty()) {
            cont.resumeWithException(Exception("部分好友未入群或正在等待确认，请在群设置中查看"))
            return
        }
        cont.resume(Unit)
    }

    override fun onError(code: Int, desc: String?) {
        if (!cont.isActive) {
            return
        }
        cont.resumeWithException(Exception(LinLanImManager.formatImInviteError(code, desc)))
    }
}
