/*
 * Completes a suspending login; errors resume with an exception holding the code and description.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Suspend callback: login. */
internal class LoginCallback(
    private val cont: CancellableContinuation<Unit>,
) : V2TIMCallback {

    override fun onSuccess() {
        // Connection state and the conversation notice are set before the isActive check, so they
        // apply even when the caller has already been cancelled.
        LinLanImManager._connectionState.value = LinLanImManager.ConnectionState.Connected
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
        cont.resumeWithException(Exception("IM 登录失败($code): $desc"))
    }
}
