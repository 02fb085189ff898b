/*
 * Resumes a coroutine with the joined group list from the SDK, or with an exception that holds the
 * code and description on error.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class FetchJoinedGroupListCallback(
    private val cont: CancellableContinuation<List<V2TIMGroupInfo>>,
) : V2TIMValueCallback<List<V2TIMGroupInfo>> {
    override fun onSuccess(t: List<V2TIMGroupInfo>?) {
        // A null list resumes as empty. Unlike the community-list callback, an error here throws.
        if (cont.isActive) cont.resume(t ?: emptyList())
    }
    override fun onError(code: Int, desc: String?) {
        if (cont.isActive) cont.resumeWithException(Exception("获取群列表失败($code): $desc"))
    }
}
