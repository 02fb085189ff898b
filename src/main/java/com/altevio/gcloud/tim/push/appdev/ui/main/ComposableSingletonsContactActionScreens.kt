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
    /**
     * Each lambda is built once when the object initializes, so callers pass the same instance on
     * every recomposition instead of allocating a new one.
     */
    @JvmField val lambda1: @Composable () -> Unit =
        @Composable {
            Text("添加好友")
        }

    @JvmField val lambda2: @Composable () -> Unit =
        @Composable {
            Text("搜索青川号和手机号")
        }

    /**
     * Same text as lambda2 but a separate instance, so editing one label leaves the other
     * unchanged.
     */
    @JvmField val lambda3: @Composable () -> Unit =
        @Composable {
            Text("搜索青川号和手机号")
        }

    /**
     * The RowScope receiver lets this be passed to slots typed RowScope.() -> Unit, such as button
     * content.
     */
    @JvmField val lambda4: @Composable RowScope.() -> Unit =
        @Composable {
            Text("发消息")
        }

    @JvmField val lambda5: @Composable () -> Unit =
        @Composable {
            Text("新建群聊")
        }

    @JvmField val lambda6: @Composable () -> Unit =
        @Composable {
            Text("群名称")
        }

    /**
     * The LazyItemScope receiver fits item content in a lazy list. Empty-state texts are gray and
     * padded, apart from the regular rows.
     */
    @JvmField val lambda7: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                "暂无联系人可选，请先添加好友或与对方发起过单聊",
                modifier = Modifier.padding(vertical = 16.dp),
                color = Color.Gray,
            )
        }

    @JvmField val lambda8: @Composable () -> Unit =
        @Composable {
            Text("新的朋友")
        }

    @JvmField val lambda9: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                "暂无好友申请",
                modifier = Modifier.padding(16.dp),
                color = Color.Gray,
            )
        }

    @JvmField val lambda10: @Composable RowScope.() -> Unit =
        @Composable {
            Text("接受")
        }

    @JvmField val lambda11: @Composable RowScope.() -> Unit =
        @Composable {
            Text("拒绝")
        }

    @JvmField val lambda12: @Composable () -> Unit =
        @Composable {
            Text("黑名单")
        }

    @JvmField val lambda13: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                "黑名单为空",
                modifier = Modifier.padding(16.dp),
                color = Color.Gray,
            )
        }

    @JvmField val lambda14: @Composable RowScope.() -> Unit =
        @Composable {
            Text("移出")
        }

    @JvmField val lambda15: @Composable () -> Unit =
        @Composable {
            Text("群聊")
        }

    @JvmField val lambda16: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                "暂无群聊",
                modifier = Modifier.padding(16.dp),
                color = Color.Gray,
            )
        }
}
