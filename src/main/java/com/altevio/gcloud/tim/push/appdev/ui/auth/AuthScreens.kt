package com.altevio.gcloud.tim.push.appdev.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val DeepTeal = Color(0xFF202C40)

private val Leaf = Color(0xFFD26336)

private val WarmSand = Color(0xFFF7F1E8)

private val Clay = Color(0xFFD97745)

@Composable
fun LinLanSplashScreen(
    onFinished: (isLoggedIn: Boolean) -> Unit,
    onOpenLegal: (url: String, title: String) -> Unit = remember { { _, _ -> } },
) {
    val scope = rememberCoroutineScope()

    var showSkip by remember { mutableStateOf(false) }

    var finished by remember { mutableStateOf(false) }

    // Reports the result at most once, whichever path gets there first.
    fun finishOnce(loggedIn: Boolean) {
        if (finished) return
        // The flag is set before the callback, so a skip tap and a late check result cannot both
        // report.
        finished = true
        onFinished(loggedIn)
    }

    LaunchedEffect(Unit) {
        // Offers a way out if the login check takes a while.
        scope.launch {
            // Runs in the remembered scope rather than inside the effect body, so the 12-second
            // timer runs alongside the login check instead of holding it up. If the check finishes
            // first, the skip button never appears.
            delay(12_000L)
            if (!finished) showSkip = true
        }

        // Any failure in the login check counts as logged out rather than leaving the splash
        // screen stuck.
        val loggedIn = runCatching {
            LinLanAppContainer.authRepository().decideSplashLoggedIn()
        }.getOrDefault(false)
        finishOnce(loggedIn)
    }

    Box(
        modifier = Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(DeepTeal, Color(0xFF34465F))),
        ),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = "睿之禾", color = WarmSand, fontSize = 40.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
            Text(text = "连接可信的人", modifier = Modifier.padding(top = 8.dp), color = Leaf)
            Spacer(Modifier.height(28.dp))
            CircularProgressIndicator(color = Leaf)

            if (showSkip) {
                // Skipping reports logged out at once, and the check's later result is then
                // dropped by finishOnce.
                TextButton(
                    onClick = { finishOnce(false) },
                ) { Text("跳过") }
            }
        }
    }
}
