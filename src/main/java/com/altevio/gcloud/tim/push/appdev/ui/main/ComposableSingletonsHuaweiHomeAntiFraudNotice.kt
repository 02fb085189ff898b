/*
 * Holds one fixed button-label lambda, built once at top level.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The explicit size and weight override whatever the enclosing text style sets.
 */
internal val acknowledgeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("我已知晓", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
}
