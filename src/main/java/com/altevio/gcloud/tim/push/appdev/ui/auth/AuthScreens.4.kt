package com.altevio.gcloud.tim.push.appdev.ui.auth

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import kotlinx.coroutines.launch

// Registration screen: shows the privacy-consent dialog until the policy is accepted,
// then the registration form.
@Composable
fun LinLanRegisterScreen(
    onRegistered: () -> Unit,
    onBack: () -> Unit,
    onOpenLegal: (String, String) -> Unit,
) {
    val ctx = LocalContext.current
    // remember keeps one prefs instance across recompositions instead of fetching it on every one.
    val prefs = remember { LinLanAppContainer.appPrefs() }
    // Both flags are read from prefs once, when first composed, so the dialog opens only if
    // consent was never stored.
    var privacyAccepted by remember { mutableStateOf(prefs.privacyAccepted) }
    // The form is composed only after this flag is false, which needs either stored consent or a
    // tap on accept.
    var privacyDialogOpen by remember { mutableStateOf(!prefs.privacyAccepted) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var region by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    var errorReason by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // This scope is cancelled when the screen leaves composition, which also cancels a pending
    // registerStart.
    val scope = rememberCoroutineScope()
    val authRepository = remember { LinLanAppContainer.authRepository() }
    if (privacyDialogOpen) {
        LinLanPrivacyConsentDialog(
            onAccept = {
                prefs.privacyAccepted = true
                privacyAccepted = true
                privacyDialogOpen = false
            },
            onDecline = {
                // 选择“不同意”时直接退出应用。
                (ctx as? Activity)?.finishAffinity()
            },
            onOpenLegal = onOpenLegal,
        )
    } else {
        AuthShell(
            title = "开启新连接",
            top = {
                TextButton(onClick = onBack) { Text("返回首页") }
            },
        ) {
            AuthFormCard(
                title = "Establish New Link",
                subtitle = null,
            ) {
                AuthInput(
                    label = "NAME",
                    value = name,
                    onValue = { name = it },
                    icon = Icons.AutoMirrored.Filled.ArrowForward,
                )
                AuthInput(
                    label = "EMAIL",
                    value = email,
                    onValue = { email = it },
                    icon = Icons.Default.Mic,
                    keyboardType = KeyboardType.Email,
                )
                AuthInput(
                    label = "REGION",
                    value = region,
                    onValue = { region = it },
                    icon = Icons.Default.Image,
                )
                AuthInput(
                    label = "PHONE NUMBER",
                    value = phone,
                    onValue = { phone = it },
                    icon = Icons.Default.Call,
                    keyboardType = KeyboardType.Phone,
                )
                AuthInput(
                    label = "INVITE CODE",
                    value = invite,
                    onValue = { invite = it },
                    icon = Icons.Default.PersonAdd,
                )
                // The tip is drawn only while a reason is set; a null reason hides it.
                errorReason?.let {
                    AuthInlineTip(text = it)
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Brush.horizontalGradient(listOf(Color(0xFF7BA4E8), GcPrimary600)))
                        .gcClickable {
                            // Taps while a request is in flight are ignored, so one tap sends at
                            // most one registerStart.
                            if (loading) {
                                return@gcClickable
                            }
                            // Name, region, phone and invite code must be non-blank before any
                            // request is sent; whitespace-only input counts as blank.
                            if (name.isBlank() || region.isBlank() || phone.isBlank() || invite.isBlank()) {
                                // 注册信息不完整时提示原因。
                                errorReason = "请完整填写名字、邮箱、所在地区、手机号和邀请码"
                                error = true
                            } else if (!privacyAccepted) {
                                // 未同意协议时不发起注册/登录请求。
                                errorReason = "请先同意隐私政策与安全协议"
                                error = true
                            } else {
                                // The previous tip is cleared before the request so a stale reason
                                // does not stay on screen during the new attempt.
                                error = false
                                errorReason = null
                                loading = true
                                scope.launch {
                                    val result = authRepository.registerStart(
                                        fullName = name,
                                        email = email,
                                        phone = phone,
                                        region = region,
                                        inviteCode = invite,
                                    )
                                    // loading is cleared as soon as registerStart returns, before
                                    // the login callback runs, so the button shows its label again
                                    // while login is still pending.
                                    loading = false
                                    // Only an Ok result leads to login; every other result is
                                    // handled as a failure with its reason shown.
                                    val ok = result as? com.altevio.gcloud.tim.push.appdev.data.ImResult.Ok
                                    if (ok != null) {
                                        // 注册成功后直接登录。
                                        authRepository.login(phone = phone, invitationCode = invite) { loginResult ->
                                            when (loginResult) {
                                                is com.altevio.gcloud.tim.push.appdev.data.ImResult.Ok -> onRegistered()
                                                is com.altevio.gcloud.tim.push.appdev.data.ImResult.Err -> {
                                                    errorReason = loginResult.reason
                                                    error = true
                                                }
                                                // Loading is ignored here; the outcome comes through
                                                // a later Ok or Err callback.
                                                com.altevio.gcloud.tim.push.appdev.data.ImResult.Loading -> Unit
                                            }
                                        }
                                    } else {
                                        errorReason = (result as com.altevio.gcloud.tim.push.appdev.data.ImResult.Err).reason
                                        error = true
                                    }
                                }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner takes the label's place while loading, keeping the 48dp button
                    // height fixed.
                    if (loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = Color.White,
                        )
                    } else {
                        Text(
                            text = "FINALIZE REGISTRATION",
                            color = Color.White,
                            fontSize = 10.sp,
                        )
                    }
                }
            }
        }
    }
}
