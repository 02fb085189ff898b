package com.altevio.gcloud.tim.push.appdev.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

// Shared palette colours and the AuthShell layout: a gradient backdrop, a scrollable
// column with a title, a brand line and a translucent content card, plus an optional
// slot pinned to the top end.

private val DeepTeal = Color(0xFF202C40)
private val Leaf = Color(0xFFD26336)
private val WarmSand = Color(0xFFF7F1E8)

/**
 * A null topTrailing means no overlay and the smaller top padding.
 */
@Composable
private fun AuthShell(
    brandLine: String,
    topTrailing: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(DeepTeal, Color(0xFF34465F), Color(0xFF465269))
                )
            ),
    ) {
        // The insets and padding come after verticalScroll, so they pad the scrolled content and
        // scroll away with it. Top padding grows from 16dp to 48dp when there is a top-trailing
        // slot, so the title starts below that slot.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = 24.dp)
                .padding(top = if (topTrailing != null) 48.dp else 16.dp, bottom = 24.dp),
        ) {
            Text(
                text = "睿之禾",
                color = WarmSand,
                fontSize = 42.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
            )
            Text(
                text = brandLine,
                modifier = Modifier.padding(top = 6.dp, bottom = 28.dp),
                color = Leaf,
                fontSize = 18.sp,
            )
            // The card is 96% opaque, so the gradient shows through only faintly.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(WarmSand.copy(alpha = 0.96f), RoundedCornerShape(24.dp))
                    .padding(20.dp),
            ) {
                content()
            }
        }
        if (topTrailing != null) {
            // Drawn after the Column and raised with zIndex so it sits above the title and card.
            // It lies outside the scroll, so it stays pinned while the column scrolls, and it
            // takes its own status-bar inset because the column's inset does not reach it.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .zIndex(1f)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                content = { topTrailing() },
            )
        }
    }
}
