/*
 * Looks up user profiles through the SDK and resumes a coroutine with a UserBrief built from the
 * first profile, or with null.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager.UserBrief
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class FetchUserBriefCallback(
    private val cont: CancellableContinuation<UserBrief?>,
) : V2TIMValueCallback<List<V2TIMUserFullInfo>> {
    override fun onSuccess(t: List<V2TIMUserFullInfo>?) {
        val info = t?.firstOrNull()
        // A null userID or nickName becomes an empty string, while faceUrl stays nullable. A null
        // or empty result resumes with null.
        if (cont.isActive) cont.resume(info?.let { UserBrief(it.userID ?: "", it.nickName ?: "", it.faceUrl) })
    }
    override fun onError(code: Int, desc: String?) {
        // Errors also resume with null rather than throwing.
        if (cont.isActive) cont.resume(null)
    }
}
