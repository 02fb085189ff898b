package com.altevio.gcloud.tim.push.appdev.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// ── Data ──────────────────────────────────────────────────────────────────────

internal data class ReportReason(val key: String, val title: String, val icon: ImageVector, val tint: Color)
