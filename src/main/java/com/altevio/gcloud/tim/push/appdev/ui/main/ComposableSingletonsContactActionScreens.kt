/*
 * Holds fixed Compose lambdas that draw the contact screens' static titles, button labels and
 * empty-list notices. Each is built once and kept in a @JvmField, so callers pass the same
 * instance each time rather than making a new lambda. The receiver type shows where each one fits:
 * RowScope ones fill row content slots, LazyItemScope ones go inside lazy-list items, and plain
 * ones fit slots with no receiver. No state is shared, and each body only calls Text.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// 联系人相关界面复用的固定文本组件。

object ComposableSingletonsContactActionScreens {
    @JvmField val addFriendTitle: @Composable () -> Unit =
        @Composable {
            Text("添加好友")
        }

    @JvmField val searchIdOrPhonePlaceholder: @Composable () -> Unit =
        @Composable {
            Text("搜索青川号和手机号")
        }

    /**
     * Same text as searchIdOrPhonePlaceholder but a separate instance, so editing one label leaves
     * the other unchanged.
     */
    @JvmField val searchIdOrPhoneLabel: @Composable () -> Unit =
        @Composable {
            Text("搜索青川号和手机号")
        }

    /**
     * The RowScope receiver limits this to slots that expect row content; the body itself never
     * uses the scope.
     */
    @JvmField val sendMessageLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("发消息")
        }

    @JvmField val newGroupTitle: @Composable () -> Unit =
        @Composable {
            Text("新建群聊")
        }

    @JvmField val groupNameLabel: @Composable () -> Unit =
        @Composable {
            Text("群名称")
        }

    /**
     * Only this notice pads vertically alone, 16dp above and below, so it does not indent sideways
     * as the other empty notices do.
     */
    @JvmField val noSelectableContactsText: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                "暂无联系人可选，请先添加好友或与对方发起过单聊",
                modifier = Modifier.padding(vertical = 16.dp),
                color = Color.Gray,
            )
        }

    @JvmField val newFriendsTitle: @Composable () -> Unit =
        @Composable {
            Text("新的朋友")
        }

    /**
     * Padding(16.dp) pads all four sides, and the gray color sets this notice apart from real list
     * items.
     */
    @JvmField val noFriendRequestsText: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                "暂无好友申请",
                modifier = Modifier.padding(16.dp),
                color = Color.Gray,
            )
        }

    /**
     * Accept and reject are separate RowScope labels, so both can fill row slots in the same
     * request entry.
     */
    @JvmField val acceptLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("接受")
        }

    @JvmField val rejectLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("拒绝")
        }

    @JvmField val blacklistTitle: @Composable () -> Unit =
        @Composable {
            Text("黑名单")
        }

    @JvmField val blacklistEmptyText: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                "黑名单为空",
                modifier = Modifier.padding(16.dp),
                color = Color.Gray,
            )
        }

    @JvmField val removeLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("移出")
        }

    @JvmField val groupChatsTitle: @Composable () -> Unit =
        @Composable {
            Text("群聊")
        }

    /**
     * The style matches the other empty notices but is written out again here, so changing one
     * notice's padding or color leaves the rest unchanged.
     */
    @JvmField val noGroupChatsText: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                "暂无群聊",
                modifier = Modifier.padding(16.dp),
                color = Color.Gray,
            )
        }
}
