/*
 * Holds two fixed Compose lambdas, built once at top level: a back-arrow icon and a button label.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The AutoMirrored arrow flips in right-to-left layouts, and screen readers announce the content
 * description.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回"
    )
}

internal val loadMoreLabel: @Composable RowScope.() -> Unit = {
    Text("加载更多")
}
