/*
 * Bridges the SDK's sound-URL lookup into a suspended coroutine. The coroutine is resumed with the
 * returned URL, or with null on any error, so a failed fallback yields no path rather than
 * throwing.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SoundUrlFallbackCallback(
    private val cont: CancellableContinuation<String?>,
) : V2TIMValueCallback<String> {
    override fun onSuccess(t: String?) {
        if (cont.isActive) {
            cont.resume(t)
        }
    }

    override fun onError(code: Int, desc: String?) {
        if (cont.isActive) {
            cont.resume(null)
        }
    }
}
