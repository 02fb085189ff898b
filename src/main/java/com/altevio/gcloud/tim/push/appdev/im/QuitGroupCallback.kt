/*
 * Turns the SDK's quit-group result into a resumed coroutine. Success resumes with Unit, and
 * failure resumes with an exception that carries the error code and description.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class QuitGroupCallback(
    private val cont: CancellableContinuation<Unit>,
) : V2TIMCallback {
    override fun onSuccess() {
        // The conversation-change notice comes before the isActive check, so it fires even if the
        // waiting coroutine was already cancelled.
        LinLanImManager.notifyConversationsChanged()
        if (cont.isActive) {
            cont.resume(Unit)
        }
    }

    override fun onError(code: Int, desc: String?) {
        if (cont.isActive) {
            cont.resumeWithException(
                Exception("退出群失败($code): $desc"),
            )
        }
    }
}
