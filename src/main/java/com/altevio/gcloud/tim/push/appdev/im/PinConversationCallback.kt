/*
 * Completes a suspending pin request: success tells conversation listeners to refresh and resumes
 * with Unit, and error resumes with an exception holding the code and description.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Suspend callback: pin conversation. */
internal class PinConversationCallback(
    private val cont: CancellableContinuation<Unit>,
) : V2TIMCallback {

    override fun onSuccess() {
        // Runs before the isActive check, so listeners refresh even if the caller was cancelled.
        LinLanImManager.notifyConversationsChanged()
        if (!cont.isActive) {
            return
        }
        cont.resume(Unit)
    }

    override fun onError(code: Int, desc: String?) {
        if (!cont.isActive) {
            return
        }
        cont.resumeWithException(Exception("置顶失败($code): $desc"))
    }
}
