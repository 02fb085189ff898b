package com.altevio.gcloud.tim.push.appdev.ui.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.altevio.gcloud.tim.push.appdev.data.LinLanAuthRepository
import com.altevio.gcloud.tim.push.appdev.data.local.LinLanAppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val Leaf = Color(0xFFD26336)

@Composable
private fun LinLanLoginContent(
    prefs: LinLanAppPrefs,
    scope: CoroutineScope,
    repository: LinLanAuthRepository,
    onLoginSuccess: () -> Unit,
    onForgotPassword: () -> Unit,
    onRegister: () -> Unit,
    phone: MutableState<String>,
    isCodeLogin: MutableState<Boolean>,
    code: MutableState<String>,
    tip: MutableState<String?>,
    password: MutableState<String>,
    openUrl: (String, String) -> Unit,
    agreed: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    dialogAccepted: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
) {
                            AuthField(phone.value, { phone.value = it }, "手机号")
                            Spacer(Modifier.height(12.dp))
                            if (isCodeLogin.value) {
                                AuthCodeRow(
                                    code.value,
                                    { code.value = it },
                                    phone.value,
                                    { tip.value = it },
                                )
                            } else {
                                AuthField(password.value, { password.value = it }, "密码", true)
                            }
                            tip.value?.let {
                                Text(it, Modifier.padding(top = 8.dp), Color(0xFFC43E38))
                            }
                            Spacer(Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(
                                    checked = agreed.value,
                                    onCheckedChange = { agreed.value = it },
                                )
                                LegalLinks(
                                    "已阅读并同意",
                                    { openUrl("用户协议", "https://legal.example/user_agreement.html") },
                                    { openUrl("隐私政策", "https://legal.example/privacy_protocol.html") },
                                )
                            }
                            Spacer(Modifier.height(12.dp))
                            // The button stays disabled while a request is running, which blocks
                            // double submits, and whenever canSubmitPrivacyConsent rejects the
                            // combination of stored, dialog and checkbox consent.
                            AuthPrimaryButton(
                                if (loading.value) "登录中…" else "登录",
                                !loading.value && canSubmitPrivacyConsent(
                                    persistedAccepted = prefs.privacyAccepted,
                                    dialogAccepted = dialogAccepted.value,
                                    checkboxChecked = agreed.value,
                                ),
                                {
                                    scope.launch {
                                        loading.value = true
                                        // The previous error is cleared before each attempt so a
                                        // stale message does not stay on screen.
                                        tip.value = null
                                        runCatching {
                                            val loginData = when {
                                                // Code login with a blank code fails here, before
                                                // any repository call. The exception becomes the tip
                                                // text through runCatching. Password login has no
                                                // such check in this block.
                                                isCodeLogin.value &&
                                                    code.value.isBlank() -> throw IllegalArgumentException("当前为验证码登录，请先填写验证码")
                                                isCodeLogin.value -> repository.loginWithPhoneCode(
                                                    phone = phone.value,
                                                    codeKey = code.value,
                                                )
                                                else -> repository.loginWithPassword(
                                                    phone = phone.value,
                                                    password = password.value,
                                                )
                                            }
                                            TokenStore.persistPhoneLogin(
                                                accessToken = loginData.token,
                                                refreshToken = loginData.refreshToken,
                                                phone = phone.value,
                                            )
                                            // Consent is recorded only after a login succeeds and
                                            // its tokens are stored. If either step throws, the
                                            // consent is not saved, and the checkbox or dialog
                                            // must allow submitting again.
                                            prefs.markPrivacyAccepted()
                                        }
                                            .onSuccess { onLoginSuccess() }
                                            .onFailure {
                                            // A failure whose message is null leaves tip null, so
                                            // no error text is shown. errorState is only ever set
                                            // to true in this block.
                                            tip.value = it.message
                                            errorState.value = true
                                        }
                                        // This runs after both outcomes, so it also runs after
                                        // onLoginSuccess has already been called.
                                        loading.value = false
                                    }
                                },
                            )
                            // Switching mode keeps the typed code and password, and the next
                            // submit uses whichever mode is active then.
                            TextButton(onClick = { isCodeLogin.value = !isCodeLogin.value }) {
                                Text(if (isCodeLogin.value) "密码登录" else "验证码登录", color = Leaf)
                            }
                            TextButton(onClick = onForgotPassword) {}
                            TextButton(onClick = onRegister) {}
}
