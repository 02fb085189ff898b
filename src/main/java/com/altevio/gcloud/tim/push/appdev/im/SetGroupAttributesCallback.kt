/*
 * Completes a suspended group-attribute update; an error is not passed on but triggers a retry
 * with initGroupAttributes.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMManager
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SetGroupAttributesCallback(
    private val cont: CancellableContinuation<Unit>,
    private val groupId: String,
    private val attributes: Map<String, String>,
) : V2TIMCallback {
    override fun onSuccess() {
        if (cont.isActive) {
            cont.resume(Unit)
        }
    }

    override fun onError(code: Int, desc: String?) {
        // The map is copied into a HashMap for the call, and the first error is handed on; the
        // retry runs even if the coroutine was cancelled.
        V2TIMManager.getGroupManager().initGroupAttributes(
            groupId,
            HashMap(attributes),
            SetGroupAttributesRetryCallback(cont, code, desc),
        )
    }
}
