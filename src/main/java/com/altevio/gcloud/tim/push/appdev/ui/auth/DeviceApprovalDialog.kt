/*
 * Shows a dialog that finishes a login needing new-device approval, either through approval on an
 * already signed-in device or through an SMS code. A polling effect asks the API client for the
 * challenge status every three seconds, and the confirm button verifies an entered SMS code. Both
 * paths run under one Mutex tied to the challenge and both end in exchange, which asks the auth
 * repository to complete the login and then calls onDone. The flags terminal, busy and exchanging
 * stop polling and disable the controls, and cooldown drives a one-second countdown before another
 * SMS can be sent.
 */
package com.altevio.gcloud.tim.push.appdev.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

@Composable
fun DeviceApprovalDialog(
    challenge: JSONObject,
    phone: String,
    onDone: () -> Unit,
    onCancel: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val client = remember { LinLanAppContainer.apiClient() }
    // Keyed on challenge, so a new challenge gets a fresh lock. The lock keeps a status poll and
    // an SMS verification from running exchange together, or from running it after the other path
    // has made the challenge terminal.
    val verificationLock = remember(challenge) { Mutex() }
    var code by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("请在已登录设备的「登录设备管理」中确认本次登录。") }
    var busy by remember { mutableStateOf(false) }
    // Once true it is never reset, so the polling loop ends and every input stays disabled.
    var terminal by remember { mutableStateOf(false) }
    // Seconds left before another SMS may be sent; 0 allows sending.
    var cooldown by remember { mutableIntStateOf(0) }
    var exchanging by remember { mutableStateOf(false) }

    // Completes the login once the challenge has been approved; runs at most once at a time.
    suspend fun exchange() {
        // Returns early while an exchange is running; the flag also blocks dismissal and the
        // buttons during the repository call.
        if (exchanging) return
        exchanging = true
        try {
            LinLanAppContainer
                .authRepository()
                .completeDeviceApproval(challenge, phone)
            // Set only after completeDeviceApproval returns without throwing, so a failure leaves
            // the challenge open: polling continues and the message shows the error.
            terminal = true
            onDone()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a cancelled scope stops the coroutine instead of turning
            // it into an error message.
            throw error
        } catch (error: Exception) {
            message = error.message ?: "登录失败"
        } finally {
            exchanging = false
        }
    }

    // Polls the challenge status every few seconds until it reaches a final state.
    LaunchedEffect(challenge) {
        while (!terminal) {
            try {
                verificationLock.withLock {
                    // Checked again inside the lock because the SMS path may have finished the
                    // login while this coroutine waited.
                    if (!terminal) {
                        // Any status other than those listed changes nothing, and the loop waits
                        // for the next round.
                        when (client.challengeStatus(challenge)) {
                            "approved" -> exchange()
                            "denied", "rejected" -> {
                                terminal = true
                                message = "本次登录已被拒绝，请取消后重试。"
                            }
                            "expired", "consumed" -> {
                                terminal = true
                                message = "验证已过期或已使用，请重新登录。"
                            }
                        }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed status call does not end polling; the error is shown and the next
                // attempt follows the delay.
                message = error.message ?: "网络异常，正在重试"
            }
            // Also runs after an approved status whose exchange failed, so the next poll retries
            // the exchange.
            delay(3_000)
        }
    }

    // Keyed on cooldown, so each decrement restarts the effect: 60 counts down to 0 in one-second
    // steps and then stops.
    LaunchedEffect(cooldown) {
        if (cooldown > 0) {
            delay(1_000)
            cooldown -= 1
        }
    }

    // Dismissal is ignored while a request or exchange is running, so the dialog cannot close
    // mid-login.
    AlertDialog(
        onDismissRequest = { if (!busy && !exchanging) onCancel() },
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        busy = true
                        try {
                            verificationLock.withLock {
                                if (!terminal) {
                                    // If verification throws, exchange is skipped and the error
                                    // becomes the message.
                                    client.verifyChallengeSms(challenge, code)
                                    exchange()
                                }
                            }
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            message = error.message ?: ""
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !terminal && !busy && !exchanging && code.length >= 4
            ) {
                Text(if (!busy && !exchanging) "验证并登录" else "正在验证…")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onCancel,
                enabled = !busy && !exchanging
            ) {
                Text("取消")
            }
        },
        title = { Text("完成新设备验证") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // optString gives an empty string when the key is missing.
                Text("本次验证标识：${challenge.optString("challenge_short_code")}")
                Text(message)
                Text("没有其他已登录设备？使用短信验证码确认。")
                // Masks numbers of 7 or more characters, for example 12345678901 becomes
                // 123****8901; shorter values are shown unchanged.
                Text("验证码将发送至 ${if (phone.length >= 7) "${phone.take(3)}****${phone.takeLast(4)}" else phone}")
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    label = { Text("6位验证码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    enabled = !terminal && !busy && !exchanging,
                    singleLine = true
                )
                TextButton(
                    onClick = {
                        scope.launch {
                            busy = true
                            try {
                                client.sendDeviceVerificationSms(phone)
                                // The cooldown starts only after a successful send, so a failed
                                // send can be retried at once.
                                cooldown = 60
                                message = "验证码已发送，请填写后点击验证并登录。"
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                message = error.message ?: ""
                            } finally {
                                busy = false
                            }
                        }
                    },
                    enabled = !terminal && !busy && !exchanging && cooldown == 0
                ) {
                    Text(if (cooldown > 0) "${cooldown}秒后重发" else "发送验证码")
                }
            }
        }
    )
}
