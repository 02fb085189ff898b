/*
 * Declares the app's named theme colors as top-level Compose Color constants, each built from one
 * packed hex color value.
 */
package com.altevio.gcloud.tim.push.appdev.ui.theme

import androidx.compose.ui.graphics.Color

val LinLanAccent = Color(0xFF1F9D7A)
val LinLanCanvas = Color(0xFFF3F6F5)
val LinLanSurface = Color(0xFFFFFFFF)
val LinLanInk = Color(0xFF1B2430)
val LinLanInkSecondary = Color(0xFF6B7480)
val LinLanDanger = Color(0xFFD64545)
val MintCard = Color(0xFFEAF7F1)
val MintTitle = Color(0xFF1F3A33)
