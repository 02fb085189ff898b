package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Top-level lambda vals are created once and reused on every recomposition. The RowScope receiver
 * lets them be passed straight to Material3 button content slots.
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

/**
 * This title lambda has no receiver, so it fits plain composable slots such as a dialog title.
 */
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
 * The LazyItemScope receiver lets this be passed directly as a lazy list item body.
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

internal val loadingRunRecordsText: @Composable LazyItemScope.() -> Unit = {
    Text("\u6b63\u5728\u8bfb\u53d6\u8fd0\u52a8\u8bb0\u5f55\u2026")
}

internal val noShareableRunText: @Composable LazyItemScope.() -> Unit = {
    Text("\u8fd8\u6ca1\u6709\u53ef\u5206\u4eab\u7684\u8fd0\u52a8\u3002\u8bf7\u5148\u5728\u300c\u8fd0\u52a8\u300d\u4e2d\u5b8c\u6210\u5e76\u4fdd\u5b58\u8bb0\u5f55\u3002")
}

/**
 * This has the same text as cancelButtonText but is a separate value, so either can change alone.
 */
internal val cancelDialogButtonText: @Composable RowScope.() -> Unit = {
    Text("\u53d6\u6d88")
}
