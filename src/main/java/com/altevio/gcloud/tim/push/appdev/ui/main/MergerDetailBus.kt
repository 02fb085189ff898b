/*
 * A process-wide volatile slot, so each thread reads the latest message written.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import com.tencent.imsdk.v2.V2TIMMessage

/**
 * 暂存待打开详情的合并消息。
 */
object MergerDetailBus {
    @Volatile
    var pending: V2TIMMessage? = null
}
