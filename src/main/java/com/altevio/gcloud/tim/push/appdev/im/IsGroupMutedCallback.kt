/*
 * Resolves whether a group conversation is muted as a suspending Boolean that never throws,
 * resuming false on SDK error.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Suspend callback: is group muted. */
internal class IsGroupMutedCallback(
    private val cont: CancellableContinuation<Boolean>,
) : V2TIMValueCallback<V2TIMConversation> {

    override fun onSuccess(conversation: V2TIMConversation?) {
        if (!cont.isActive) {
            return
        }
        // Only receive option 2 means muted; a null conversation gives false.
        cont.resume(
            conversation?.recvOpt == 2,
        )
    }

    override fun onError(code: Int, desc: String?) {
        if (!cont.isActive) {
            return
        }
        cont.resume(false)
    }
}
