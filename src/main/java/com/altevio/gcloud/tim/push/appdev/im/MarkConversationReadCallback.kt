/*
 * Completes a suspending read-marking call that never fails: success notifies conversation
 * listeners and resumes, while an SDK error also resumes with Unit, so callers cannot tell the two
 * apart.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Suspend callback: mark conversation read. */
internal class MarkConversationReadCallback(
    private val cont: CancellableContinuation<Unit>,
) : V2TIMCallback {

    override fun onSuccess() {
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
        cont.resume(Unit)
    }
}
