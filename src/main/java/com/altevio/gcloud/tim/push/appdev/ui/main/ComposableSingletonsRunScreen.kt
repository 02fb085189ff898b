/*
 * Holds fixed Compose content blocks for the run screen: entry cards, button labels, dialog titles
 * and bodies, a banner and list placeholders. Each block is a lambda stored in a val, so it is
 * created once and every caller passes that same instance into a slot such as a card, button,
 * dialog or lazy list item. The receiver type decides which slot a block fits: RowScope for
 * button-like rows, LazyItemScope for lazy list items, and none for plain slots. No block takes
 * arguments, so its text and styling are fixed.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

public object ComposableSingletonsRunScreen {
    /**
     * Two stacked texts inside 18 dp padding: a bold heading, then a 12 sp hint placed 8 dp below
     * it. shareRouteEntryCard repeats this layout.
     */
    internal val runPlanEntryCard: @Composable () -> Unit =
        {
            Column(modifier = Modifier.padding(18.dp)) {
                Text(
                    text = "我的运动计划",
                    fontWeight = FontWeight.Bold
                )
                Text(
                        text = "设定目标  →",
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 8.dp)
                    )
            }
        }

    internal val shareRouteEntryCard: @Composable () -> Unit =
        {
            Column(modifier = Modifier.padding(18.dp)) {
                Text(
                    text = "分享我的路线",
                    fontWeight = FontWeight.Bold
                )
                Text(
                        text = "回顾与分享  →",
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 8.dp)
                    )
            }
        }

    /**
     * This is the only label that sets a larger 17 sp size. The other button labels keep the
     * inherited text style.
     */
    internal val startRunLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "开始运动",
                fontSize = 17.sp
            )
        }

    /**
     * Has the same text as endRunConfirmLabel but is a separate instance, so editing one leaves
     * the other unchanged.
     */
    internal val finishAndSaveLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "结束并保存")
        }

    /**
     * The row content is an 18 dp location icon, a 6 dp gap, then the text. The icon has a null
     * contentDescription, so accessibility services skip it and read only the text.
     */
    internal val locationOffBannerContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(text = "系统定位已关闭 · 去开启")
        }

    internal val shareRunCheckInLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "分享运动打卡给好友 / 群聊")
        }

    internal val endRunDialogTitle: @Composable () -> Unit =
        {
            Text(text = "结束本次运动？")
        }

    internal val endRunConfirmLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "结束并保存")
        }

    internal val endRunDialogText: @Composable () -> Unit =
        {
            Text(text = "将保存已经记录的轨迹、距离和时长。")
        }

    internal val continueRunLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "继续运动")
        }

    internal val locationPermissionTitle: @Composable () -> Unit =
        {
            Text(text = "睿之禾定位权限说明")
        }

    /**
     * The body is long, so verticalScroll lets it scroll inside its slot instead of being clipped.
     * The scroll state starts at offset 0, and rememberScrollState keeps the offset across
     * recompositions.
     */
    internal val locationPermissionText: @Composable () -> Unit =
        {
            Text(text = "睿之禾需要使用位置信息，开始运动后通过手机 GPS 获取精确位置，记录并显示运动轨迹、计算里程和配速。轨迹保存在本机。为了保持运动记录连续，运动期间即使切换到后台或锁屏，也会通过持续显示通知的定位服务继续记录。暂停或结束运动后，将停止该次运动的持续定位。拒绝授权后，无法记录跑步轨迹，但不影响聊天等其他功能。", modifier = Modifier.verticalScroll(rememberScrollState(0)))
        }

    internal val grantPermissionLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "继续授权")
        }

    internal val notNowLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "暂不开启")
        }
}

/**
 * Declared at top level rather than inside the object, so callers refer to it directly. It and the
 * next two labels are tinted with SportGreen.
 */
internal val viewStartButtonText: @Composable RowScope.() -> Unit = {
    Text("\u767e\u5ea6\u5730\u56fe \u00b7 \u67e5\u770b\u8d77\u70b9", color = SportGreen)
}

internal val viewEndButtonText: @Composable RowScope.() -> Unit = {
    Text("\u767e\u5ea6\u5730\u56fe \u00b7 \u67e5\u770b\u7ec8\u70b9", color = SportGreen)
}

internal val backToChatText: @Composable RowScope.() -> Unit = {
    Text("\u8fd4\u56de\u804a\u5929", color = SportGreen)
}

internal val shareRunTitle: @Composable () -> Unit = {
    Text("\u5206\u4eab\u8fd0\u52a8\u6253\u5361")
}

internal val searchFriendsTitle: @Composable () -> Unit = {
    Text("\u641c\u7d22\u597d\u53cb\u6216\u7fa4\u804a")
}

internal val reloadText: @Composable RowScope.() -> Unit = {
    Text("\u91cd\u65b0\u52a0\u8f7d")
}

/**
 * The LazyItemScope receiver makes this a single item of a lazy list, shown with 12 dp padding.
 */
internal val noShareableFriendsText: @Composable LazyItemScope.() -> Unit = {
    Text(
        "\u6682\u65e0\u53ef\u5206\u4eab\u7684\u597d\u53cb\u6216\u7fa4\u804a",
        modifier = Modifier.padding(12.dp)
    )
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("\u53d6\u6d88")
}

internal val shareRouteTitle: @Composable () -> Unit = {
    Text("\u5206\u4eab\u8fd0\u52a8\u8def\u7ebf")
}

/**
 * Loading and empty placeholders for the run record list. Both are lazy list items with no extra
 * padding.
 */
internal val loadingRunRecordsText: @Composable LazyItemScope.() -> Unit = {
    Text("\u6b63\u5728\u8bfb\u53d6\u8fd0\u52a8\u8bb0\u5f55\u2026")
}

internal val noShareableRunText: @Composable LazyItemScope.() -> Unit = {
    Text("\u8fd8\u6ca1\u6709\u53ef\u5206\u4eab\u7684\u8fd0\u52a8\u3002\u8bf7\u5148\u5728\u300c\u8fd0\u52a8\u300d\u4e2d\u5b8c\u6210\u5e76\u4fdd\u5b58\u8bb0\u5f55\u3002")
}

/**
 * Identical to cancelButtonText but kept as its own instance.
 */
internal val cancelDialogButtonText: @Composable RowScope.() -> Unit = {
    Text("\u53d6\u6d88")
}
