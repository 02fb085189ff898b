package com.altevio.gcloud.tim.push.appdev.ui.main

// 转发目标。
data class ForwardTarget(
    val key: String,            // 唯一键
    val title: String,          // 标题
    val receiver: String?,      // 接收方 userID
    val groupId: String?,       // 群 id
    val isGroup: Boolean,
    val faceUrl: String? = null // 头像
)
