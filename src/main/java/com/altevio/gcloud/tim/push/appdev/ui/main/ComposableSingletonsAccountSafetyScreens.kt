/*
 * Holds fixed Compose content lambdas as top-level values, so each is built once and reused. The
 * ones with a RowScope receiver fit Material3 button content, the receiverless ones fit label or
 * placeholder slots, and none of them holds state.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Emits nothing, for a ColumnScope content slot that must be filled but should stay blank.
 */
internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = {
}

internal val reloadButtonLabel: @Composable RowScope.() -> Unit = {
    Text("重新加载")
}

internal val realNameLabel: @Composable () -> Unit = {
    Text("真实姓名")
}

internal val idNumberLabel: @Composable () -> Unit = {
    Text("身份证号码")
}

internal val submitVerificationLabel: @Composable RowScope.() -> Unit = {
    Text("提交认证")
}

internal val refreshDevicesLabel: @Composable RowScope.() -> Unit = {
    Text("刷新设备列表")
}

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val verifyAndUnlockLabel: @Composable RowScope.() -> Unit = {
    Text("验证并解锁")
}

internal val feedbackPlaceholder: @Composable () -> Unit = {
    Text("描述问题或建议")
}
