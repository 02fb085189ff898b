/*
 * Delivers the SDK's blacklist fetch to a coroutine: the friend info list on success, an empty
 * list when the SDK passes null, and an exception on error.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMFriendInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class FetchBlackListCallback(private val cont: CancellableContinuation<List<V2TIMFriendInfo>>) :
    V2TIMValueCallback<List<V2TIMFriendInfo>> {
  override fun onSuccess(infos: List<V2TIMFriendInfo>?) {
    if (cont.isActive) cont.resume(infos ?: emptyList())
  }

  override fun onError(code: Int, desc: String?) {
    if (cont.isActive) {
      cont.resumeWithException(Exception("获取黑名单失败($code): $desc"))
    }
  }
}
