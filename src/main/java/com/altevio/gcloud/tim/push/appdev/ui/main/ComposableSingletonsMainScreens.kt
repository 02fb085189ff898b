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
    /**
     * Each value is created once when the object initializes, so every screen that passes one in
     * shares the same lambda instead of building a new one on each recomposition.
     */
    val lambdaNeg785417109: @Composable () -> Unit = {
        Icon(Icons.Default.Search, "搜索聊天记录")
    }
    /**
     * The string given to Icon is its content description, which accessibility services such as
     * TalkBack read aloud.
     */
    val lambdaNeg1906276986: @Composable () -> Unit = {
        Icon(Icons.Default.Call, "语音通话")
    }
    val lambdaNeg1375643459: @Composable () -> Unit = {
        Icon(Icons.Default.Videocam, "视频通话")
    }
    val lambda382572642: @Composable () -> Unit = {
        Icon(Icons.Default.MoreHoriz, "详情")
    }
    val lambdaNeg1774448362: @Composable () -> Unit = {
        Text("引用")
    }
    val lambda283727967: @Composable () -> Unit = {
        Text("复制")
    }
    val lambdaNeg105355462: @Composable () -> Unit = {
        Text("撤回")
    }
    val lambdaNeg304512384: @Composable () -> Unit = {
        Text("删除会话")
    }
    val lambda117727730: @Composable () -> Unit = {
        Text("转发")
    }
    val lambdaNeg2038042957: @Composable () -> Unit = {
        Text("多选")
    }
    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    val lambdaNeg886763624: @Composable () -> Unit = {
        Icon(Icons.Default.PushPin, null)
    }
    val lambda285524812: @Composable () -> Unit = {
        Text("删除")
    }
    val lambdaNeg717488817: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, null)
    }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these can be passed
     * straight in as button content.
     */
    val lambdaNeg1646121786: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    val lambdaNeg130878055: @Composable RowScope.() -> Unit = {
        Text("发送")
    }
    val lambdaNeg781439837: @Composable RowScope.() -> Unit = {
        Text("逐条转发")
    }
    val lambdaNeg293077665: @Composable RowScope.() -> Unit = {
        Text("合并转发")
    }

    val lambda155112368: @Composable () -> Unit = {
        Text("新建群")
    }

    val lambdaNeg1167714105: @Composable () -> Unit = {
        Text("添加好友")
    }

    val lambda726341711: @Composable () -> Unit = {
        Text("个人资料")
    }
    val lambda1271016424: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
            tint = Color.White
        )
    }
    val lambda1300397865: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = "管理置顶",
            tint = Color(0xFF8E8E93)
        )
    }
    /**
     * This repeats the text of lambdaNeg1646121786 but is a separate value, so editing one does
     * not change the other.
     */
    val lambda730511397: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    /**
     * The colour is fixed rather than read from MaterialTheme, so it stays the same under every
     * theme.
     */
    val lambda965784935: @Composable RowScope.() -> Unit = {
        Text("删除", color = Color(0xFFFA5151))
    }
    val lambda1389954316: @Composable RowScope.() -> Unit = {
        Text("取消", color = QqBlue)
    }
    val lambdaNeg192487324: @Composable () -> Unit = {
        Text("删除", color = Color(0xFFFF3B30), fontSize = 13.sp)
    }
}
