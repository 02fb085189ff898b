/*
 * Adapts the SDK's friend-list callback to a coroutine: success resumes with the list, and an
 * error resumes with an exception.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMFriendInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class FetchFriendListCallback(
    private val cont: CancellableContinuation<List<V2TIMFriendInfo>>,
) : V2TIMValueCallback<List<V2TIMFriendInfo>> {
    override fun onSuccess(t: List<V2TIMFriendInfo>?) {
        // A null list becomes empty. The isActive check skips resuming once the continuation is
        // cancelled or already completed.
        if (cont.isActive) cont.resume(t ?: emptyList())
    }
    override fun onError(code: Int, desc: String?) {
        // The exception message carries the SDK error code and description.
        if (cont.isActive) cont.resumeWithException(Exception("获取好友失败($code): $desc"))
    }
}
