package com.altevio.gcloud.tim.push.appdev.ui.main

import com.tencent.imsdk.v2.V2TIMMessage

// 转发载荷：messages 为待转消息列表；merge 表示合并转发，mergeTitle 为合并标题。
data class ForwardPayload(
    val messages: List<V2TIMMessage>,
    val merge: Boolean,
    val mergeTitle: String = "",
)
