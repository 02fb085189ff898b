/*
 * Completes a suspending single-member mute with Unit on success or an exception holding the SDK
 * code and description on error, and skips resuming once the continuation is cancelled or resumed.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Suspend callback: mute group member. */
internal class MuteGroupMemberCallback(
    private val cont: CancellableContinuation<Unit>,
) : V2TIMCallback {

    override fun onSuccess() {
        if (!cont.isActive) {
            return
        }
        cont.resume(Unit)
    }

    override fun onError(code: Int, desc: String?) {
        if (!cont.isActive) {
            return
        }
        cont.resumeWithException(Exception("禁言失败($code): $desc"))
    }
}
