/*
 * Connects a message send to a suspended coroutine: progress is clamped and passed on, success
 * resumes with the message, and an error resumes with an exception.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSendCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SendCreatedCallback(
    private val onProgress: (Int) -> Unit,
    private val cont: CancellableContinuation<V2TIMMessage>,
    private val message: V2TIMMessage,
) : V2TIMSendCallback<V2TIMMessage> {
    override fun onProgress(progress: Int) {
        // Clamps values outside the range, e.g. 120 becomes 100 and -5 becomes 0.
        onProgress.invoke(progress.coerceIn(0, 100))
    }

    override fun onSuccess(msg: V2TIMMessage?) {
        if (cont.isActive) {
            // Uses the message that was sent when the SDK passes null.
            cont.resume(msg ?: message)
        }
    }

    override fun onError(code: Int, desc: String?) {
        if (cont.isActive) {
            cont.resumeWithException(Exception(LinLanImManager.formatImSendError(code, desc)))
        }
    }
}
