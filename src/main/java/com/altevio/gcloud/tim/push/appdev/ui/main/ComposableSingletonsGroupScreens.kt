package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each block is a top-level val, so every call site reuses one lambda instance and Compose can
 * skip recomposing the slot it fills. The receiver must match the slot's type: RowScope fits slots
 * such as button content.
 */
internal val lambda_1: @Composable RowScope.() -> Unit = {
    Text(text = "关闭")
}
internal val lambda_2: @Composable () -> Unit = {
    Text(text = "添加禁言成员")
}
internal val lambda_3: @Composable RowScope.() -> Unit = {
    Text(text = "关闭")
}
internal val lambda_4: @Composable () -> Unit = {
    Text(text = "设置管理员")
}
internal val lambda_5: @Composable RowScope.() -> Unit = {
    Text(text = "解除", color = LinkBlue)
}
internal val lambda_6: @Composable RowScope.() -> Unit = {
    Text(text = "移出", color = DangerRed)
}
internal val lambda_7: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
}
internal val lambda_8: @Composable () -> Unit = {
    Text(text = "移出群聊")
}
internal val lambda_9: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, "更多", tint = SecondaryGray)
}
internal val lambda_10: @Composable () -> Unit = {
    Text(text = "移出群聊", color = DangerRed)
}
internal val lambda_11: @Composable RowScope.() -> Unit = {
    Text(text = "邀请")
}
internal val lambda_12: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
}
internal val lambda_13: @Composable () -> Unit = {
    Text(text = "邀请好友入群")
}
/**
 * The LazyItemScope receiver means this block only fits an item slot inside a lazy list. It shows
 * the text for when no contacts are available to pick.
 */
internal val lambda_14: @Composable LazyItemScope.() -> Unit = {
    Text(text = "暂无联系人可选", color = SecondaryGray)
}
internal val lambda_15: @Composable RowScope.() -> Unit = {
    Text(text = "确定")
}
internal val lambda_16: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
}
internal val lambda_17: @Composable () -> Unit = {
    Text(text = "请输入")
}
internal val lambda_18: @Composable RowScope.() -> Unit = {
    Text(text = "确定", color = DangerRed)
}
internal val lambda_19: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
}
internal val lambda_20: @Composable RowScope.() -> Unit = {
    Text(text = "举报", color = LinkBlue)
}
internal val lambda_21: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = LinkBlue)
}
