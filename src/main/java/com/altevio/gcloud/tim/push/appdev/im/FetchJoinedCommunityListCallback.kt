/*
 * Resumes a coroutine with the joined community groups the SDK reports.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class FetchJoinedCommunityListCallback(
    private val cont: CancellableContinuation<List<V2TIMGroupInfo>>,
) : V2TIMValueCallback<List<V2TIMGroupInfo>> {
    override fun onSuccess(t: List<V2TIMGroupInfo>?) {
        if (cont.isActive) cont.resume(t ?: emptyList())
    }
    override fun onError(code: Int, desc: String?) {
        // Errors do not throw. The caller gets an empty list, which cannot be told apart from
        // having joined no communities.
        if (cont.isActive) cont.resume(emptyList())
    }
}
