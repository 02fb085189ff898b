package com.altevio.gcloud.tim.push.appdev.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.altevio.gcloud.tim.push.appdev.data.LinLanAuthRepository
import com.altevio.gcloud.tim.push.appdev.data.local.LinLanAppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The registration form content: lays out the input fields, the privacy checkbox and the
// submit button, and runs the registration when the button is pressed.
@Composable
private fun RegisterForm(
    prefs: LinLanAppPrefs,
    scope: CoroutineScope,
    repository: LinLanAuthRepository,
    onSuccess: () -> Unit,
    phoneState: MutableState<String>,
    codeState: MutableState<String>,
    messageState: MutableState<String?>,
    nicknameState: MutableState<String>,
    passwordState: MutableState<String>,
    inviteState: MutableState<String>,
    onOpenLink: (title: String, url: String) -> Unit,
    agreedState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    dialogAcceptedState: MutableState<Boolean>
) {
    var phone by phoneState
    AuthField(value = phone, onValueChange = { phone = it }, label = "手机号")
    Spacer(modifier = Modifier.height(10.dp))
    var code by codeState
    var message by messageState
    // The code row reports its own errors through the same message line.
    AuthCodeRow(code = code, onCodeChange = { code = it }, phone = phone, onMessageChange = { message = it })
    Spacer(modifier = Modifier.height(10.dp))
    var nickname by nicknameState
    AuthField(value = nickname, onValueChange = { nickname = it }, label = "昵称")
    Spacer(modifier = Modifier.height(10.dp))
    var password by passwordState
    AuthField(value = password, onValueChange = { password = it }, label = "密码", isPassword = true)
    Spacer(modifier = Modifier.height(10.dp))
    var invite by inviteState
    AuthField(value = invite, onValueChange = { invite = it }, label = "邀请码（选填）")
    message?.let {
        Text(it, color = Color(0xFFC43E38), modifier = Modifier.padding(top = 8.dp))
    }
    var agreed by agreedState
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = agreed, onCheckedChange = { agreed = it })
        LegalLinks(
            prefix = "同意",
            onUserAgreementClick = {
                onOpenLink("用户协议", "https://legal.example/user_agreement.html")
            },
            onPrivacyClick = {
                onOpenLink("隐私政策", "https://legal.example/privacy_protocol.html")
            }
        )
    }
    var loading by loadingState
    val dialogAccepted by dialogAcceptedState
    // The button stays disabled while a request is running, so one press sends at most one
    // registration at a time. Privacy consent can come from the stored flag, the dialog or the
    // checkbox.
    AuthPrimaryButton(
        text = if (loading) "注册中…" else "创建账号",
        enabled = !loading && canSubmitPrivacyConsent(
            persistedAccepted = prefs.privacyAccepted,
            dialogAccepted = dialogAccepted,
            checkboxChecked = agreed
        )
    ) {
        // Only phone and nickname are trimmed here. The password is checked and sent exactly as
        // typed, so leading or trailing spaces count toward its length.
        val phoneT = phone.trim()
        val nicknameT = nickname.trim()
        // Checks run in order and only the first failure is shown. For example, an empty phone
        // hides a too-short password, and a 5-character password is rejected.
        val err = when {
            phoneT.isEmpty() -> "请填写手机号"
            nicknameT.isEmpty() -> "请填写昵称"
            password.isEmpty() -> "请填写密码"
            password.length < 6 -> "密码长度不能少于6位"
            else -> null
        }
        // A local validation error is shown in place of any earlier message, and no request is
        // started.
        if (err != null) {
            message = err
            return@AuthPrimaryButton
        }
        scope.launch {
            loading = true
            message = null
            repository.registerWithCode(
                phone = phoneT,
                code = code.trim(),
                nickname = nicknameT,
                password = password,
                invitationCode = invite.trim()
            ).onSuccess {
                // The session and consent flags are stored before onSuccess runs, so the next
                // screen already sees them set.
                prefs.hasAuthenticatedSession = true
                agreed = true
                prefs.privacyAccepted = true
                onSuccess()
            }.onFailure {
                // Falls back to a generic text when the failure carries no message.
                message = it.message ?: "注册失败"
            }
            // Reached after either outcome, which re-enables the button.
            loading = false
        }
    }
}
