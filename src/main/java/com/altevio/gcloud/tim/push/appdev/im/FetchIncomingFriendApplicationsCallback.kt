/*
 * Resumes a coroutine with the friend applications the SDK returns, keeping only incoming ones.
 * Errors resume it with an exception that carries the code and description.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMFriendApplication
import com.tencent.imsdk.v2.V2TIMFriendApplicationResult
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class FetchIncomingFriendApplicationsCallback(
    private val cont: CancellableContinuation<List<V2TIMFriendApplication>>,
) : V2TIMValueCallback<V2TIMFriendApplicationResult> {
    override fun onSuccess(t: V2TIMFriendApplicationResult?) {
        // Keeps only entries whose type is the come-in constant. A null result or a null list
        // yields an empty list.
        val list = t?.friendApplicationList?.filter { app ->
            app.type == V2TIMFriendApplication.V2TIM_FRIEND_APPLICATION_COME_IN
        } ?: emptyList()
        // The filtering runs before the isActive check, so it still runs when the result is then
        // discarded.
        if (cont.isActive) cont.resume(list)
    }
    override fun onError(code: Int, desc: String?) {
        if (cont.isActive) cont.resumeWithException(Exception("获取好友申请失败($code): $desc"))
    }
}
