/*
 * Shows a blocking notice fetched from the server to the signed-in user when isHuaweiDevice() is
 * true, and calls onResolved once the user confirms it or when there is nothing to show. A
 * LaunchedEffect keyed by userId fetches the notice. It hashes the trimmed text with SHA-256 and
 * compares the hex digest with the one stored for that user in SharedPreferences, and only sets
 * content when they differ. AntiFraudReadingDialog counts down while the screen is resumed and
 * enables confirmation at zero. Confirming stores the digest, clears content and resolves. The
 * per-user saveable state keeps a fetched result across recreation, so the fetch is not repeated.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanAccent
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanCanvas
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanInk
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanInkSecondary
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanSurface

import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlin.text.Charsets

import kotlinx.coroutines.delay

import org.json.JSONObject

/** 华为首页防诈弹窗：从服务端拉取文案；已读后不再自动弹出（按文案版本区分）。 */
@Composable
fun HuaweiHomeAntiFraudNotice(onResolved: () -> Unit) {
    // Returns before any state is created, so on other devices this composable never calls
    // onResolved.
    if (!isHuaweiDevice()) return
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("anti_fraud_notice", Context.MODE_PRIVATE) }
    // Starts as null, so userId is empty on the first composition and the effect waits until a
    // session arrives.
    val sessionState = LinLanAppContainer.sessionStore().sessionFlow.collectAsState(initial = null)
    val userId = sessionState.value?.userId.orEmpty()
    val resolvedState = rememberUpdatedState(onResolved)
    // Keyed by userId, so a different user gets fresh state and a new effect run; empty content
    // means no dialog is shown.
    var content by rememberSaveable(userId) { mutableStateOf("") }
    var countdownSec by rememberSaveable(userId) { mutableIntStateOf(7) }
    // Set only after a fetch that did not throw, so restored state skips fetching again.
    var checked by rememberSaveable(userId) { mutableStateOf(false) }
    LaunchedEffect(userId) {
        if (userId.isBlank()) {
            return@LaunchedEffect
        }
        // A fetch already happened: with nothing pending it resolves at once, and with content
        // still set the dialog stays up until confirmation resolves it.
        if (checked) {
            if (content.isBlank()) {
                resolvedState.value()
            }
            return@LaunchedEffect
        }
        try {
            val json: JSONObject = LinLanAppContainer.apiClient().antiFraudNotice()
            val text = json.optString("content").trim()
            val enabled = json.optBoolean("enabled")
            if (enabled && text.isNotBlank()) {
                // The acknowledgement is the digest of the text, so an edited notice produces a
                // new digest and shows again, while the same text stays hidden for this user.
                val ack = preferences.getString("ack_$userId", "")
                if (ack != noticeVersion(text)) {
                    // Clamps the server value, so 300 becomes 120 and -5 becomes 0, which enables
                    // the button at once; a missing key gives 7.
                    countdownSec = json.optInt("countdown_sec", 7).coerceIn(0, 120)
                    content = text
                }
            }
            // Set even when no notice qualifies, so the check below resolves immediately.
            checked = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failed fetch: fall through and resolve without showing a notice
        }
        // Reached after a fetch with nothing to show or after a failed fetch, and onResolved runs
        // in both cases.
        if (content.isBlank()) {
            resolvedState.value()
        }
    }
    if (content.isBlank()) {
        return
    }
    // The onConfirm callback writes the acknowledgement before clearing content, so the same text
    // will not show again for this user.
    AntiFraudReadingDialog(
        content = content,
        seconds = countdownSec,
        onConfirm = {
            preferences.edit().putString("ack_$userId", noticeVersion(content)).apply()
            content = ""
            resolvedState.value()
        },
    )
}

/**
 * Each of the 32 digest bytes becomes two lowercase hex digits, so the result is always 64
 * characters.
 */
private fun noticeVersion(content: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(content.toByteArray(Charsets.UTF_8))
    return bytes.joinToString("") { "%02x".format(it) }
}

@Composable
private fun AntiFraudReadingDialog(content: String, seconds: Int, onConfirm: () -> Unit) {
    // Keyed by content, so a new notice starts from its own seconds value, and saveable, so
    // rotation does not reset the countdown.
    var remaining by rememberSaveable(content) { mutableIntStateOf(seconds) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    LaunchedEffect(content, lifecycle) {
        // Ticks only while RESUMED, so time in the background does not count. Pausing cancels the
        // loop, and it continues from remaining when resumed; with 7 seconds, seven one-second
        // ticks reach 0.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (remaining > 0) {
                delay(1000)
                remaining -= 1
            }
        }
    }
    // The dismiss callback does nothing and back and outside dismissal are off, so the button is
    // the only way to close the dialog.
    Dialog(
        onDismissRequest = { },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .fillMaxHeight(0.86f),
            shape = RoundedCornerShape(22.dp),
            color = LinLanCanvas,
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "防范电信网络诈骗提示",
                    modifier = Modifier.fillMaxWidth(),
                    color = LinLanInk,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "请完整阅读以下安全提醒，阅读倒计时结束后可确认。提高警惕，保护好个人信息与财产安全。",
                    color = LinLanInkSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                )
                // weight(1f) gives the scrolling body the height left over by the other rows, so
                // long text scrolls instead of pushing the button off screen.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .background(LinLanSurface, RoundedCornerShape(14.dp))
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = content,
                        color = LinLanInk,
                        fontSize = 16.sp,
                        lineHeight = 27.sp,
                    )
                }
                Text(
                    text = if (remaining > 0) "请认真阅读，$remaining 秒后可点击确认" else "请牢记安全提醒，谨防网络诈骗",
                    modifier = Modifier.fillMaxWidth(),
                    color = LinLanAccent,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                // Both enabled and onClick check remaining, so onConfirm runs only at zero.
                Button(
                    onClick = { if (remaining == 0) onConfirm() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = remaining == 0,
                    shape = RoundedCornerShape(14.dp),
                ) { Text("确认已阅读") }
            }
        }
    }
}
