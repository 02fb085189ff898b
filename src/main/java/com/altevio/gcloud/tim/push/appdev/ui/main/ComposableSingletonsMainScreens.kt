/*
 * Holds the labels and icons for the main screens' menus, buttons and bars. Each is a composable
 * lambda stored once in an object, so every caller passes the same lambda instance instead of
 * building a new one. Icons with a content description are read out by accessibility services, and
 * those given null are treated as decorative. Values with a RowScope receiver fit only slots that
 * supply that scope, while the plain ones fit ordinary icon and text slots.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** Shared composable lambdas (labels and icons) used by the main screens. */
internal object ComposableSingletonsMainScreens {
    val searchHistoryIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, "搜索聊天记录")
    }
    val voiceCallIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Call, "语音通话")
    }
    val videoCallIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Videocam, "视频通话")
    }
    val detailsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreHoriz, "详情")
    }
    val quoteMenuText: @Composable () -> Unit = {
        Text("引用")
    }
    val copyMenuText: @Composable () -> Unit = {
        Text("复制")
    }
    val revokeMenuText: @Composable () -> Unit = {
        Text("撤回")
    }
    val deleteConversationTitle: @Composable () -> Unit = {
        Text("删除会话")
    }
    val forwardMenuText: @Composable () -> Unit = {
        Text("转发")
    }
    val multiSelectMenuText: @Composable () -> Unit = {
        Text("多选")
    }
    /**
     * The null content description means accessibility services skip this icon, so any spoken
     * label must come from the element around it.
     */
    val pinIcon: @Composable () -> Unit = {
        Icon(Icons.Default.PushPin, null)
    }
    val deleteMenuText: @Composable () -> Unit = {
        Text("删除")
    }
    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, null)
    }
    /**
     * The RowScope receiver lets this lambda fill only a slot that declares that receiver, and
     * passing it where a plain () -> Unit is expected does not compile.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    val sendLabel: @Composable RowScope.() -> Unit = {
        Text("发送")
    }
    val forwardOneByOneLabel: @Composable RowScope.() -> Unit = {
        Text("逐条转发")
    }
    val mergeForwardLabel: @Composable RowScope.() -> Unit = {
        Text("合并转发")
    }

    val newGroupText: @Composable () -> Unit = {
        Text("新建群")
    }

    val addFriendText: @Composable () -> Unit = {
        Text("添加好友")
    }

    val profileEntryText: @Composable () -> Unit = {
        Text("个人资料")
    }
    /**
     * The tint is a fixed white rather than the current content color, so the icon does not follow
     * theme changes.
     */
    val whiteCloseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
            tint = Color.White
        )
    }
    val managePinsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = "管理置顶",
            tint = Color(0xFF8E8E93)
        )
    }
    /**
     * This repeats the text of cancelLabel but is a separate value, so editing one does
     * not change the other.
     */
    val cancelDeleteLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    /**
     * The explicit color overrides the inherited text color, unlike cancelDeleteLabel, which keeps
     * the default.
     */
    val confirmDeleteLabel: @Composable RowScope.() -> Unit = {
        Text("删除", color = DangerRed)
    }
    val blueCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消", color = QqBlue)
    }
    /**
     * The color is a literal rather than DangerRed, and the fixed 13.sp size overrides the size
     * from the surrounding text style.
     */
    val smallDeleteText: @Composable () -> Unit = {
        Text("删除", color = Color(0xFFFF3B30), fontSize = 13.sp)
    }
}
