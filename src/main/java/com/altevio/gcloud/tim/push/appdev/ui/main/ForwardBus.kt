/*
 * A single global slot for one payload; @Volatile makes writes visible across threads.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

// 待转发的消息载荷。
object ForwardBus {
    @Volatile
    var pending: ForwardPayload? = null
}
