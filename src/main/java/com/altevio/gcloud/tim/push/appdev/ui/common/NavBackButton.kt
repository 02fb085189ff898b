/*
 * Composable back-arrow icon button that passes clicks to onClick and applies the tint to the
 * auto-mirrored arrow, which flips in right-to-left layouts.
 */
package com.altevio.gcloud.tim.push.appdev.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 返回箭头按钮。 */
@Composable
fun LinLanNavBackButton(
    onClick: () -> Unit,
    tint: Color = Color(0xFF111111),
) {
    IconButton(onClick = onClick) {
        // The contentDescription is the label read out by accessibility services.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = tint,
        )
    }
}
