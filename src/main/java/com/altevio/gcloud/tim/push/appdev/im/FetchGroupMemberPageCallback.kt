/*
 * Resumes a coroutine with one page of group members from the SDK, paired with the sequence value
 * the SDK returns for the next request, or with an exception on error.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager.GroupMemberPage
import com.tencent.imsdk.v2.V2TIMGroupMemberInfoResult
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class FetchGroupMemberPageCallback(
    private val cont: CancellableContinuation<GroupMemberPage>,
) : V2TIMValueCallback<V2TIMGroupMemberInfoResult> {
    override fun onSuccess(t: V2TIMGroupMemberInfoResult?) {
        if (cont.isActive) {
            // A null result gives an empty member list and a next sequence of 0L, so the page
            // itself is never null.
            cont.resume(GroupMemberPage(t?.memberInfoList ?: emptyList(), t?.nextSeq ?: 0L))
        }
    }
    override fun onError(code: Int, desc: String?) {
        if (cont.isActive) cont.resumeWithException(Exception("获取成员失败($code): $desc"))
    }
}
