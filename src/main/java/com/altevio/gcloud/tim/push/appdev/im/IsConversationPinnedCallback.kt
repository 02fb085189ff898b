/*
 * Resolves whether a conversation is pinned as a suspending Boolean that never throws: a null
 * conversation or an SDK error both resume false, and a continuation that is no longer active is
 * left untouched.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Suspend callback: is conversation pinned. */
internal class IsConversationPinnedCallback(
    private val cont: CancellableContinuation<Boolean>,
) : V2TIMValueCallback<V2TIMConversation> {

    override fun onSuccess(conversation: V2TIMConversation?) {
        if (!cont.isActive) {
            return
        }
        cont.resume(conversation?.isPinned == true)
    }

    override fun onError(code: Int, desc: String?) {
        if (!cont.isActive) {
            return
        }
        cont.resume(false)
    }
}
