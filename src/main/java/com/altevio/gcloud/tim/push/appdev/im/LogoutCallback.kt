/*
 * Completes a suspending logout; errors resume with an exception holding the code and description
 * and leave the connection state unchanged.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Suspend callback: logout. */
internal class LogoutCallback(
    private val cont: CancellableContinuation<Unit>,
) : V2TIMCallback {

    override fun onSuccess() {
        // Set before the isActive check, so Disconnected is recorded even if the caller was
        // cancelled.
        LinLanImManager._connectionState.value = LinLanImManager.ConnectionState.Disconnected
        if (!cont.isActive) {
            return
        }
        cont.resume(Unit)
    }

    override fun onError(code: Int, desc: String?) {
        if (!cont.isActive) {
            return
        }
        cont.resumeWithException(Exception("IM 登出失败($code): $desc"))
    }
}
