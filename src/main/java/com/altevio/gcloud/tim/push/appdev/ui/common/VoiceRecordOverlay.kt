/*
 * Draws a full-screen modal overlay for a hold-to-record voice gesture, and draws nothing unless
 * visible is true. A dimmed backdrop centers a fixed square panel whose color, icon and caption
 * switch on cancelMode. In normal mode a pulsing halo surrounds the microphone and a five-bar
 * meter follows level. In cancel mode both are left out and the panel turns red. The caller holds
 * all state and must recompose with new level values for the bars to move.
 */
package com.altevio.gcloud.tim.push.appdev.ui.common

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanAccent

@Suppress("FunctionName")
@Composable
fun LinLanVoiceRecordOverlay(
    visible: Boolean,
    cancelMode: Boolean,
    level: Float
) {
    // Returning before rememberInfiniteTransition takes the transition out of composition while
    // hidden, so the pulse starts again from its initial values each time the overlay reappears.
    if (!visible) return
    val transition = rememberInfiniteTransition(label = "voicePulse")
    // Scale and alpha run on one transition with the same 700 ms reversing spec, so the halo fades
    // as it grows and brightens as it shrinks, in step.
    val pulseScale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.28f,
        animationSpec = infiniteRepeatable(
            animation = tween(700, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "voicePulseScale"
    )
    val pulseAlpha by transition.animateFloat(
        initialValue = 0.55f,
        targetValue = 0.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(700, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "voicePulseAlpha"
    )
    val panelColor = if (cancelMode) Color(0xF2C72E2E) else Color(0xF01F1F1F)
    val innerColor = if (cancelMode) Color.White.copy(alpha = 0.2f) else LinLanAccent
    // bars and barScales are read by the same index and must stay the same length; both peak in
    // the middle so the meter is symmetric.
    val bars = listOf(10f, 14f, 22f, 14f, 10f)
    val barScales = listOf(0.55f, 0.75f, 1f, 0.75f, 0.55f)
    // The lower bound keeps some bar movement at silence. The upper bound stops loud input from
    // pushing bars past their designed maximum.
    val clampedLevel = level.coerceIn(0.08f, 1f)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.28f)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .size(176.dp)
                .background(panelColor, RoundedCornerShape(18.dp)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Declared before the inner circle so it draws behind it; at peak scale the 72 dp
                // halo reaches about 92 dp around the 56 dp circle.
                if (!cancelMode) {
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .scale(pulseScale)
                            .background(LinLanAccent.copy(alpha = pulseAlpha), CircleShape)
                    )
                }
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .background(innerColor, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = if (cancelMode) Icons.Filled.Close else Icons.Filled.Mic,
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                        tint = Color.White
                    )
                }
            }
            if (!cancelMode) {
                Spacer(Modifier.height(14.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Height is baseHeight × (scale × level + 0.35). For the middle bar, level 1
                    // gives 22 × 1.35 = 29.7 dp and the clamped floor 0.08 gives 22 × 0.43 ≈ 9.5
                    // dp. For an edge bar at 0.08, 10 × 0.394 ≈ 3.9 dp, which coerceAtLeast raises
                    // to 6 dp.
                    bars.forEachIndexed { index, baseHeight ->
                        val h = (baseHeight * (barScales[index] * clampedLevel + 0.35f))
                            .coerceAtLeast(6f)
                        Box(
                            modifier = Modifier
                                .width(4.dp)
                                .height(h.dp)
                                .background(Color.White.copy(alpha = 0.85f), RoundedCornerShape(2.dp))
                        )
                    }
                }
            }
            // This spacer is kept in both modes, so the caption keeps a gap whether it sits under
            // the meter or directly under the icon.
            Spacer(Modifier.height(10.dp))
            Text(
                text = if (cancelMode) "松开手指，取消发送" else "松开 发送\n上滑 取消",
                color = Color.White,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp
            )
        }
    }
}
