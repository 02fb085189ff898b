/*
 * Adapts the SDK's group-attribute query to a coroutine: success resumes the continuation with the
 * map, and error resumes it with an exception holding the code and description.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Suspend callback: get group attributes. */
internal class GetGroupAttributesCallback(
    private val cont: CancellableContinuation<Map<String, String>>,
) : V2TIMValueCallback<Map<String, String>> {

    override fun onSuccess(attributes: Map<String, String>?) {
        if (!cont.isActive) {
            return
        }
        // A null map resumes as empty, so callers never get null.
        cont.resume(attributes ?: emptyMap())
    }

    override fun onError(code: Int, desc: String?) {
        if (!cont.isActive) {
            return
        }
        cont.resumeWithException(Exception("获取群属性失败($code): $desc"))
    }
}
