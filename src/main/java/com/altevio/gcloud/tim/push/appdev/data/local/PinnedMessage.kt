package com.altevio.gcloud.tim.push.appdev.data.local

/** 会话置顶项的最小引用载荷。 */
data class PinnedMessage(
    val msgId: String,
    val summary: String,
    val sender: String,
)
