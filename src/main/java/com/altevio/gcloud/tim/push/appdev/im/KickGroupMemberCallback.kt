/*
 * Adapts the SDK's member-removal call to a suspending Unit result: success resumes normally, and
 * error resumes with an exception holding the code and description.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMGroupMemberOperationResult
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Suspend callback: kick group member. */
internal class KickGroupMemberCallback(
    private val cont: CancellableContinuation<Unit>,
) : V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> {

    override fun onSuccess(results: List<V2TIMGroupMemberOperationResult>?) {
        if (!cont.isActive) {
            return
        }
        // The per-member result list is ignored; any onSuccess counts as success, whatever each
        // row reports.
        cont.resume(Unit)
    }

    override fun onError(code: Int, desc: String?) {
        if (!cont.isActive) {
            return
        }
        cont.resumeWithException(Exception("移出失败($code): $desc"))
    }
}
