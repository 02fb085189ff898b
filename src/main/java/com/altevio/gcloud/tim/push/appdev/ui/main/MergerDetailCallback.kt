/*
 * Turns an optional V2TIMMessage handler into a non-null function that forwards the message, or
 * does nothing when the handler is null.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import com.tencent.imsdk.v2.V2TIMMessage

/**
 * 合并转发详情回调类。
 */
internal class MergerDetailCallback(
    private val onOpenMergerDetail: ((V2TIMMessage) -> Unit)?
) : (V2TIMMessage) -> Unit {
    override fun invoke(m: V2TIMMessage) {
        onOpenMergerDetail?.invoke(m)
    }
}
