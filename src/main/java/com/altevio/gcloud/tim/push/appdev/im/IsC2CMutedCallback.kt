/*
 * Answers whether one-to-one messages are muted as a suspending Boolean, reading only the first
 * option entry the SDK returns; a null list, a missing entry or any SDK error resumes false
 * instead of throwing.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMReceiveMessageOptInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Suspend callback: is C2C muted. */
internal class IsC2CMutedCallback(
    private val cont: CancellableContinuation<Boolean>,
) : V2TIMValueCallback<List<V2TIMReceiveMessageOptInfo>> {

    override fun onSuccess(infos: List<V2TIMReceiveMessageOptInfo>?) {
        val receiveOpt = infos?.firstOrNull()?.c2CReceiveMessageOpt
        if (!cont.isActive) {
            return
        }
        // receive option 2 counts as muted
        cont.resume(receiveOpt == 2)
    }

    override fun onError(code: Int, desc: String?) {
        if (!cont.isActive) {
            return
        }
        cont.resume(false)
    }
}
