/*
 * Top-level composable lambdas that hold the fixed label texts and the close icon. Each is built
 * once when the file loads, so every caller reuses the same lambda instance. Values with a
 * RowScope receiver fit the content slot of a Material3 button. The plain ones fit other slots,
 * such as titles and body text.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The content description "关闭" (Close) is what accessibility services read, since the icon shows
 * no text.
 */
internal val closeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "关闭")
}

internal val deleteTextButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("删除")
}

/**
 * cancelDeleteFriendButton, cancelBlockButton and cancelRemarkButton are separate values, so
 * changing one label leaves the others unchanged.
 */
internal val cancelDeleteFriendButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("取消")
}

internal val deleteFriendText: @Composable () -> Unit = {
    Text("删除好友")
}

internal val confirmBlockButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("拉黑")
}

internal val cancelBlockButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("取消")
}

/**
 * This shows the same text as confirmBlockButton but takes no RowScope receiver, so it can fill a
 * title slot rather than a button.
 */
internal val blockDialogTitle: @Composable () -> Unit = {
    Text("拉黑")
}

internal val blockWarningText: @Composable () -> Unit = {
    Text("拉黑后将无法收到对方消息，是否继续？")
}

internal val saveTextButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("保存")
}

internal val cancelRemarkButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("取消")
}

internal val setRemarkText: @Composable () -> Unit = {
    Text("设置备注")
}

internal val remarkNameText: @Composable () -> Unit = {
    Text("备注名")
}

internal val remarkHintText: @Composable () -> Unit = {
    Text("填写备注，方便识别")
}

internal val profileDetailText: @Composable () -> Unit = {
    Text("个人详情")
}

internal val addFriendButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("添加好友")
}

internal val sendMessageButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("发消息")
}

internal val blockFriendButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("拉黑")
}

internal val reportTextButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("举报")
}

/**
 * The ARGB literal is an opaque red. An explicit color on Text overrides the content color the
 * surrounding button would pass down, which deleteFriendText does not do.
 */
internal val deleteFriendColoredText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("删除好友", color = Color(0xFFFF3B30))
}
