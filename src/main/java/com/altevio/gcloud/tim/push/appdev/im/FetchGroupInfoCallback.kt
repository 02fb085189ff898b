/*
 * Turns the SDK's group-info lookup into a coroutine result. It resumes with the first result's
 * group info, or with an exception that carries the error code and description.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMGroupInfoResult
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class FetchGroupInfoCallback(
    private val cont: CancellableContinuation<V2TIMGroupInfo?>,
) : V2TIMValueCallback<List<V2TIMGroupInfoResult>> {
    override fun onSuccess(t: List<V2TIMGroupInfoResult>?) {
        // A null or empty result resumes with null. Entries after the first are ignored.
        if (cont.isActive) cont.resume(t?.firstOrNull()?.groupInfo)
    }
    override fun onError(code: Int, desc: String?) {
        if (cont.isActive) cont.resumeWithException(Exception("获取群信息失败($code): $desc"))
    }
}
