/*
 * A callback that does nothing on success or on error, so failures are dropped.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMCallback

internal class ReadReceiptsCallback : V2TIMCallback {
    override fun onSuccess() = Unit

    override fun onError(code: Int, desc: String?) = Unit
}
