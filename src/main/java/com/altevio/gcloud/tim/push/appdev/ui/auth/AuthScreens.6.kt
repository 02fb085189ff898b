package com.altevio.gcloud.tim.push.appdev.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import kotlinx.coroutines.launch

internal val Leaf = Color(0xFFD26336)

@Composable
fun LinLanForgotPasswordScreen(onBack: () -> Unit) {
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val tip = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Wrapped in remember so the client is fetched once for this composition, not on every
    // recomposition.
    val apiClient = remember { LinLanAppContainer.apiClient() }
    AuthShell("重置密码") {
        AuthField(phone.value, { phone.value = it }, "手机号")
        Spacer(modifier = Modifier.height(10.dp))
        // The code row writes its messages to the same tip line as the submit result, so whichever
        // arrives last is the one shown.
        AuthCodeRow(code.value, { code.value = it }, phone.value) { tip.value = it }
        Spacer(modifier = Modifier.height(10.dp))
        AuthField(newPassword.value, { newPassword.value = it }, "新密码", true)
        tip.value?.let { Text(it, color = Leaf, modifier = Modifier.padding(top = 8.dp)) }
        AuthPrimaryButton("确认重置", true) {
            scope.launch { forgotPasswordSubmit(apiClient, phone, code, newPassword, tip) }
        }
        TextButton(onClick = onBack) { Text("返回登录") }
    }
}

private suspend fun forgotPasswordSubmit(
    api: LinLanApiClient,
    phone: MutableState<String>,
    code: MutableState<String>,
    newPassword: MutableState<String>,
    tip: MutableState<String?>,
) {
    // Fields are checked only for being blank here. Phone and code are trimmed below, but the
    // password is sent exactly as typed, so leading or trailing spaces stay part of it.
    if (phone.value.isBlank() || code.value.isBlank() || newPassword.value.isBlank()) {
        tip.value = "请填写手机号、重置码和新密码"
        return
    }
    val result = api.resetPasswordWithSms(
        phone = phone.value.trim(),
        code = code.value.trim(),
        newPassword = newPassword.value,
    )
    // A failure with a null message still shows a generic retry hint instead of "null".
    tip.value = result.fold(
        onSuccess = { "密码已重置，请使用新密码登录" },
        onFailure = { "重置失败：${it.message ?: "请稍后重试"}" },
    )
}

@Composable
private fun LinLanPrivacyConsentDialog(
    onAgree: () -> Unit,
    onDisagree: () -> Unit,
    onOpenLegal: (String, String) -> Unit,
) {
    // A back press goes through onDismissRequest, so it counts as declining, the same as "暂不使用".
    AlertDialog(
        onDismissRequest = onDisagree,
        confirmButton = { TextButton(onClick = onAgree) { Text("同意并继续") } },
        dismissButton = { TextButton(onClick = onDisagree) { Text("暂不使用") } },
        title = { Text("隐私政策与用户协议") },
        text = {
            Column {
                Text(
                    text = "欢迎使用一客林岚。为了向你提供消息、会议与组织协作能力，我们会处理必要的账号、设备、聊天内容与服务日志信息。",
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "我们不会向第三方出售你的个人信息。点击同意即代表你已阅读并同意我们的隐私政策与用户协议。",
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row {
                    // Each legal link passes a primary URL and then a fallback URL. Keep that
                    // order, because onOpenLegal receives them positionally.
                    TextButton(onClick = {
                        onOpenLegal(
                            LinLanPublicLegalLinks.PRIVACY_URL,
                            LinLanPublicLegalLinks.PRIVACY_POLICY_FALLBACK_URL,
                        )
                    }) {
                        Text("《隐私政策》")
                    }
                    TextButton(onClick = {
                        onOpenLegal(
                            LinLanPublicLegalLinks.TERMS_URL,
                            LinLanPublicLegalLinks.TERMS_OF_USE_FALLBACK_URL,
                        )
                    }) { Text("《用户协议》") }
                }
            }
        },
        // Tapping outside must not count as a decision; only the buttons or back close it.
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false),
    )
}
