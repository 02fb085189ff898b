/*
 * Runs the app's entry and sign-in screens in Jetpack Compose: a splash that decides whether a
 * session exists, login and registration forms gated behind a privacy-consent dialog, and a
 * password-reset form. Each screen owns its form values as remembered MutableState objects and
 * passes them to private content composables, which read and write them directly. Submits run on a
 * coroutine scope tied to the screen. That coroutine sets a loading flag, calls
 * LinLanAuthRepository or LinLanApiClient, and then writes either a navigation callback or a
 * message back into state. A login from a new device is diverted into an approval dialog before
 * onLoggedIn runs.
 */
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
import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import com.altevio.gcloud.tim.push.appdev.data.local.LinLanAppPrefs
import org.json.JSONObject
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import com.altevio.gcloud.tim.push.appdev.data.LinLanAuthRepository
import com.altevio.gcloud.tim.push.appdev.data.network.DeviceApprovalRequired
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.window.DialogProperties
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import androidx.compose.foundation.text.ClickableText
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.zIndex
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import com.altevio.gcloud.tim.push.appdev.core.LinLanAppConstants

/**
 * Palette used by the screens below: the navy shades form the backdrop gradients, Terracotta marks
 * accents, links, borders and the primary button, WarmSand colours titles and the form card, and
 * Clay colours the send-code label.
 */
private val DeepNavy = Color(0xFF202C40)

private val Terracotta = Color(0xFFD26336)

private val WarmSand = Color(0xFFF7F1E8)

private val Clay = Color(0xFFD97745)

@Composable
fun LinLanSplashScreen(
    onFinished: (isLoggedIn: Boolean) -> Unit,
    onOpenLegal: (title: String, url: String) -> Unit = remember { { _, _ -> } },
) {
    // Scope tied to the splash's composition. The skip timer is launched on it as a separate
    // coroutine, so it runs alongside the login check and both are cancelled when the splash
    // leaves composition.
    val scope = rememberCoroutineScope()

    var showSkip by remember { mutableStateOf(false) }

    // Both the login check and the skip button can finish the splash; this flag lets only the
    // first of them reach onFinished.
    var finished by remember { mutableStateOf(false) }

    // Reports the result at most once, whichever path gets there first.
    fun finishOnce(loggedIn: Boolean) {
        if (finished) return
        finished = true
        onFinished(loggedIn)
    }

    // Keyed on Unit, so the effect starts once when the splash enters composition and is not
    // restarted by recomposition, for example when showSkip changes.
    LaunchedEffect(Unit) {
        // Offers a way out if the login check takes a while.
        scope.launch {
            // 12_000 ms is twelve seconds. If the check has already finished by then, the skip
            // button never appears.
            delay(12_000L)
            if (!finished) showSkip = true
        }

        // Any exception from the check is treated as not logged in, so a failing check still ends
        // the splash with false instead of hanging.
        val loggedIn = runCatching {
            LinLanAppContainer.authRepository().decideSplashLoggedIn()
        }.getOrDefault(false)
        // Returns early if the user already tapped skip, so onFinished is not called a second
        // time.
        finishOnce(loggedIn)
    }

    Box(
        modifier = Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(DeepNavy, Color(0xFF34465F))),
        ),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = "睿之禾", color = WarmSand, fontSize = 40.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
            Text(text = "连接可信的人", modifier = Modifier.padding(top = 8.dp), color = Terracotta)
            Spacer(Modifier.height(28.dp))
            CircularProgressIndicator(color = Terracotta)

            if (showSkip) {
                // Skipping always reports not logged in, whatever the pending check would have
                // returned.
                TextButton(
                    onClick = { finishOnce(false) },
                ) { Text("跳过") }
            }
        }
    }
}

private fun splashNoOp(url: String, title: String) = Unit

// Reports the splash result only on the first call.
private fun finishSplashOnce(
    onResult: (Boolean) -> Unit,
    done: MutableState<Boolean>,
    loggedIn: Boolean,
) {
    if (isSplashDone(done)) return
    setSplashDone(done, true)
    onResult(loggedIn)
}

/**
 * Passes false through finishSplashOnce, so this has no effect once the shared done state is
 * already true.
 */
private fun finishSplashWithFalse(onResult: (Boolean) -> Unit, done: MutableState<Boolean>) {
    finishSplashOnce(onResult, done, false)
}

@Composable
fun LinLanLoginScreen(
    onLoggedIn: () -> Unit,
    onRegister: () -> Unit,
    onForgotPassword: () -> Unit,
    onOpenLegal: (title: String, url: String) -> Unit,
) {
    val ctx = LocalContext.current
    val appPrefs = remember { LinLanAppContainer.appPrefs() }
    // Both values are seeded from the stored flag: a user who accepted before starts with
    // privacyAccepted true and no dialog.
    val privacyAccepted = remember { mutableStateOf(appPrefs.privacyAccepted) }
    val showPrivacyDialog = remember { mutableStateOf(!appPrefs.privacyAccepted) }

    // The terms checkbox starts unticked each time this screen is created; it is not restored from
    // prefs.
    val agreed = remember { mutableStateOf(false) }
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val isCodeLogin = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val pendingError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Holds the challenge carried by a DeviceApprovalRequired failure; while it is non-null the
    // approval dialog is composed on top of the screen.
    val deviceApproval = remember { mutableStateOf<JSONObject?>(null) }
    val approval = readDeviceApproval(deviceApproval)
    approval?.let { body ->
        val confirmAccount = readAccount(phone).trim()
        DeviceApprovalDialog(
            body,
            confirmAccount,
            {
                // Clears the challenge before calling onLoggedIn, so the dialog is gone on the
                // next recomposition whichever way it closes.
                dismissDeviceApprovalAndRun(deviceApproval, onLoggedIn)
            },
            {
                // Dismissing only clears the challenge; the user stays on the form with the typed
                // phone and password kept.
                dismissDeviceApproval(deviceApproval)
            },
        )
    }

    val authRepo = remember { LinLanAppContainer.authRepository() }
    // The login form is only shown once the privacy policy has been accepted.
    if (isPrivacyDialogVisible(showPrivacyDialog)) {
        LinLanPrivacyConsentDialog(
            {
                acceptPrivacy(appPrefs, privacyAccepted, showPrivacyDialog)
            },
            {
                // Declining exits through finishAffinity, which finishes this activity and those
                // beneath it in the task. If the context is not an Activity, the safe cast yields
                // null and nothing happens.
                closeApp(ctx)
            },
            onOpenLegal,
        )
    } else {
        AuthShell(
            "欢迎回来",
        ) {
            LinLanLoginContent(
                appPrefs,
                scope,
                authRepo,
                onLoggedIn,
                onForgotPassword,
                onRegister,
                phone,
                isCodeLogin,
                code,
                pendingError,
                password,
                onOpenLegal,
                agreed,
                loading,
                privacyAccepted,
                deviceApproval,
            )
        }
    }
}

/**
 * Thin wrappers over MutableState: each one only reads or assigns value and has no other effect.
 */
private fun isSplashFinished(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSplashFinished(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSplashDone(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSplashDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isRegisterVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPrivacyAccepted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPrivacyDialogVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPrivacyDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAccount(state: MutableState<String>): String {
    return state.value
}

private fun readPassword(state: MutableState<String>): String {
    return state.value
}

private fun readRegion(state: MutableState<String>): String {
    return state.value
}

private fun isAgreed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAgreed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isRememberMe(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRememberMe(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVerificationCode(state: MutableState<String?>): String? {
    return state.value
}

private fun readDeviceApproval(state: MutableState<JSONObject?>): JSONObject? {
    return state.value
}

private fun setDeviceApproval(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

/**
 * Clears the state first and then runs the callback, so the dialog reading this state is removed
 * whatever the callback does.
 */
private fun dismissDeviceApprovalAndRun(state: MutableState<JSONObject?>, onConfirm: () -> Unit) {
    setDeviceApproval(state, null)
    onConfirm()
}

private fun dismissDeviceApproval(state: MutableState<JSONObject?>) {
    setDeviceApproval(state, null)
}

/**
 * Writes the persisted flag first, then the two screen states. Turning showPrivacyDialog false
 * makes the next recomposition show the login form.
 */
private fun acceptPrivacy(
    appPrefs: LinLanAppPrefs,
    privacyAccepted: MutableState<Boolean>,
    showPrivacyDialog: MutableState<Boolean>,
) {
    appPrefs.privacyAccepted = true
    setPrivacyAccepted(privacyAccepted, true)
    setPrivacyDialogVisible(showPrivacyDialog, false)
}

private fun closeApp(ctx: Context) {
    (ctx as? Activity)?.finishAffinity()
}

/**
 * Login form body. Every value it reads or writes is a MutableState owned by LinLanLoginScreen, so
 * typed text survives switching between password and code mode. The tip slot is shared by SMS-send
 * feedback from AuthCodeRow and login errors.
 */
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
    deviceApproval: MutableState<JSONObject?>,
) {
                            AuthField(phone.value, { phone.value = it }, "手机号")
                            Spacer(Modifier.height(12.dp))
                            // Switching modes only swaps the visible field; the hidden field's
                            // value is kept and is used again if the user switches back.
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
                                // The same red line shows both SMS-send results and login
                                // failures; whichever was written last wins.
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
                                    { openUrl("用户协议", LinLanPublicLegalLinks.TERMS_URL) },
                                    { openUrl("隐私政策", LinLanPublicLegalLinks.PRIVACY_URL) },
                                )
                            }
                            Spacer(Modifier.height(12.dp))
                            AuthPrimaryButton(
                                if (loading.value) "登录中…" else "登录",
                                !loading.value && canSubmitPrivacyConsent(
                                    persistedAccepted = prefs.privacyAccepted,
                                    dialogAccepted = dialogAccepted.value,
                                    checkboxChecked = agreed.value,
                                ),
                                {
                                    scope.launch {
                                        // loading is set and the old tip cleared inside the
                                        // coroutine, before the request, so a stale error
                                        // disappears as soon as the user retries.
                                        loading.value = true
                                        tip.value = null
                                        runCatching {
                                            when {
                                                // In code mode, a blank code throws before any
                                                // network call. onFailure then shows that
                                                // exception's message in tip like any other error.
                                                isCodeLogin.value &&
                                                    code.value.isBlank() -> throw IllegalArgumentException("当前为验证码登录，请先填写验证码")
                                                isCodeLogin.value -> repository.loginWithCode(
                                                    phone = phone.value,
                                                    code = code.value,
                                                )
                                                else -> repository.loginWithPassword(
                                                    phone = phone.value,
                                                    password = password.value,
                                                )
                                            }
                                            // Consent is recorded only after a login succeeds and
                                            // its session is stored. If either step throws, the
                                            // consent is not saved, and the checkbox or dialog
                                            // must allow submitting again.
                                            prefs.privacyAccepted = true
                                        }
                                            .onSuccess { onLoginSuccess() }
                                            .onFailure {
                                            // A new device's login waits for approval in its
                                            // dialog; any other failure shows its message, and one
                                            // whose message is null leaves tip null.
                                            if (it is DeviceApprovalRequired) {
                                                // Stores the challenge for the approval dialog;
                                                // onLoginSuccess is not called here, only later when
                                                // the dialog confirms.
                                                deviceApproval.value = it.challenge
                                            } else {
                                                tip.value = it.message
                                            }
                                        }
                                        // Runs after either outcome, so the button becomes enabled
                                        // again both after an error and after the success callback
                                        // returns.
                                        loading.value = false
                                    }
                                },
                            )
                            // Flipping the mode leaves tip unchanged, so an error from the
                            // previous mode stays visible until the next submit.
                            TextButton(onClick = { isCodeLogin.value = !isCodeLogin.value }) {
                                Text(if (isCodeLogin.value) "密码登录" else "验证码登录", color = Terracotta)
                            }
                            TextButton(onClick = onForgotPassword) { Text("忘记密码", color = Terracotta) }
                            TextButton(onClick = onRegister) { Text("注册账号", color = Terracotta) }
}

// Registration screen: shows the privacy-consent dialog until the policy is accepted,
// then the registration form.
@Composable
fun LinLanRegisterScreen(
    onRegistered: () -> Unit,
    onBack: () -> Unit,
    onOpenLegal: (String, String) -> Unit,
) {
    val ctx = LocalContext.current
    val prefs = remember { LinLanAppContainer.appPrefs() }
    val privacyAccepted = remember { mutableStateOf(prefs.privacyAccepted) }
    // Delegated var, unlike the other states here, because it is only read and written in this
    // function and not passed down.
    var privacyDialogOpen by remember { mutableStateOf(!prefs.privacyAccepted) }
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val nickname = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val invite = remember { mutableStateOf("") }
    val agreed = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    // This scope is cancelled when the screen leaves composition, which also cancels a pending
    // registration.
    val scope = rememberCoroutineScope()
    val authRepository = remember { LinLanAppContainer.authRepository() }
    // Same gate as the login screen: the form is not composed at all until consent has been given
    // in this dialog or was stored earlier.
    if (privacyDialogOpen) {
        LinLanPrivacyConsentDialog(
            onAgree = {
                prefs.privacyAccepted = true
                privacyAccepted.value = true
                privacyDialogOpen = false
            },
            onDecline = {
                // 选择“不同意”时直接退出应用。
                (ctx as? Activity)?.finishAffinity()
            },
            onOpenLink = onOpenLegal,
        )
    } else {
        AuthShell(
            brandLine = "开启新连接",
            topTrailing = {
                TextButton(onClick = onBack) { Text("返回首页") }
            },
        ) {
            // All form state is passed down as MutableState objects, so values survive
            // recomposition of RegisterForm and stay owned by this screen.
            RegisterForm(
                prefs,
                scope,
                authRepository,
                onRegistered,
                phone,
                code,
                message,
                nickname,
                password,
                invite,
                onOpenLegal,
                agreed,
                loading,
                privacyAccepted,
            )
        }
    }
}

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
    // Each delegated var reads and writes the MutableState owned by LinLanRegisterScreen, so
    // assigning phone here updates the screen's state.
    var phone by phoneState
    AuthField(value = phone, onValueChange = { phone = it }, label = "手机号")
    Spacer(modifier = Modifier.height(10.dp))
    var code by codeState
    var message by messageState
    // SMS-send feedback goes into the same message slot as validation and registration errors.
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
            onOpenAgreement = {
                onOpenLink("用户协议", LinLanPublicLegalLinks.TERMS_URL)
            },
            onOpenPrivacy = {
                onOpenLink("隐私政策", LinLanPublicLegalLinks.PRIVACY_URL)
            }
        )
    }
    var loading by loadingState
    val dialogAccepted by dialogAcceptedState
    AuthPrimaryButton(
        text = if (loading) "注册中…" else "创建账号",
        enabled = !loading && canSubmitPrivacyConsent(
            persistedAccepted = prefs.privacyAccepted,
            dialogAccepted = dialogAccepted,
            checkboxChecked = agreed
        )
    ) {
        // Phone and nickname are trimmed before validation and sending. The password is validated
        // and sent exactly as typed, with no trimming.
        val phoneT = phone.trim()
        val nicknameT = nickname.trim()
        // Checks run in order and only the first failure is shown. For example, an empty phone
        // with a five-character password shows the phone message, and once the phone is filled, a
        // password such as abc12 (length 5) shows the length message.
        val err = when {
            phoneT.isEmpty() -> "请填写手机号"
            nicknameT.isEmpty() -> "请填写昵称"
            password.isEmpty() -> "请填写密码"
            password.length < 6 -> "密码长度不能少于6位"
            else -> null
        }
        // On a validation error no coroutine starts and loading is left untouched.
        if (err != null) {
            message = err
            return@AuthPrimaryButton
        }
        scope.launch {
            loading = true
            message = null
            runCatching {
                repository.register(
                    phone = phoneT,
                    code = code.trim(),
                    nickname = nicknameT,
                    password = password,
                    inviteCode = invite.trim()
                )
            }.onSuccess {
                // The session (saved by the API client) and the consent flag are stored before
                // onSuccess runs, so the next screen already sees them set.
                agreed = true
                prefs.privacyAccepted = true
                onSuccess()
            }.onFailure {
                // Unlike the login form, a failure whose message is null still shows the generic
                // registration-failed text.
                message = it.message ?: "注册失败"
            }
            // Reached after both outcomes. If the scope is cancelled because the screen left
            // composition, the coroutine stops before this line.
            loading = false
        }
    }
}

@Composable
fun LinLanForgotPasswordScreen(onBack: () -> Unit) {
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val tip = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // This screen calls the API client directly instead of going through the auth repository, and
    // it has no loading state.
    val apiClient = remember { LinLanAppContainer.apiClient() }
    AuthShell("重置密码") {
        AuthField(phone.value, { phone.value = it }, "手机号")
        Spacer(modifier = Modifier.height(10.dp))
        AuthCodeRow(code.value, { code.value = it }, phone.value) { tip.value = it }
        Spacer(modifier = Modifier.height(10.dp))
        AuthField(newPassword.value, { newPassword.value = it }, "新密码", true)
        // Success and failure messages share this slot and the same Terracotta colour; only the
        // text tells them apart.
        tip.value?.let { Text(it, color = Terracotta, modifier = Modifier.padding(top = 8.dp)) }
        // The button is always enabled; each tap launches a new submit on the screen scope, and
        // validation happens inside forgotPasswordSubmit.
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
    // isBlank treats whitespace-only input as empty. For example, a code of three spaces stops
    // here with the fill-in message and sends nothing.
    if (phone.value.isBlank() || code.value.isBlank() || newPassword.value.isBlank()) {
        tip.value = "请填写手机号、重置码和新密码"
        return
    }
    // Phone and code are trimmed, but the new password is sent as typed.
    val result = runCatching {
        api.resetPassword(
            phone = phone.value.trim(),
            code = code.value.trim(),
            newPassword = newPassword.value,
        )
    }
    // fold turns either outcome into one message string. A failure with a null message falls back
    // to the retry wording inside the failure text.
    tip.value = result.fold(
        onSuccess = { "密码已重置，请使用新密码登录" },
        onFailure = { "重置失败：${it.message ?: "请稍后重试"}" },
    )
}

@Composable
private fun LinLanPrivacyConsentDialogWithFallback(
    onAgree: () -> Unit,
    onDisagree: () -> Unit,
    onOpenLegal: (String, String) -> Unit,
) {
    // Because onDismissRequest is onDisagree, a back press, which the properties below allow,
    // counts the same as tapping the decline button.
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

@Composable
fun LinLanPrivacyConsentDialog(
    onAgree: () -> Unit,
    onDecline: () -> Unit,
    onOpenLink: (title: String, url: String) -> Unit,
) {
    // The empty dismiss handler makes back presses and taps outside do nothing, so the dialog
    // closes only through the two buttons.
    AlertDialog(
        onDismissRequest = {},
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("欢迎使用星河。请仔细阅读《用户协议》和《隐私政策》，了解我们如何收集、使用和保护您的个人信息。您可选择「同意」继续使用，或选择「拒绝」退出应用。")
                Spacer(Modifier.height(8.dp))
                // Both links here open the fallback addresses, with titles as first argument,
                // matching the onOpenLink parameter order.
                LegalLinks(
                    prefix = "查看",
                    onOpenAgreement = { onOpenLink("用户协议", LinLanPublicLegalLinks.TERMS_OF_USE_FALLBACK_URL) },
                    onOpenPrivacy = { onOpenLink("隐私政策", LinLanPublicLegalLinks.PRIVACY_POLICY_FALLBACK_URL) },
                )
            }
        },
        confirmButton = { TextButton(onClick = onAgree) { Text("同意") } },
        dismissButton = { TextButton(onClick = onDecline) { Text("拒绝") } },
    )
}

@Composable
private fun LegalLinks(prefix: String, onOpenAgreement: () -> Unit, onOpenPrivacy: () -> Unit) {
    // Each link is tagged so a tap offset can be mapped back to the right handler.
    val text = buildAnnotatedString {
        // Offsets for a worked case: with prefix 同意, the prefix plus a space takes offsets 0 to 2,
        // the agreement link 3 to 6, the joining text 7 to 9 and the privacy link 10 to 13.
        append("$prefix ")
        pushStringAnnotation("ua", "ua")
        withStyle(SpanStyle(color = Terracotta, textDecoration = TextDecoration.Underline)) { append("用户协议") }
        pop()
        append(" 与 ")
        pushStringAnnotation("pp", "pp")
        withStyle(SpanStyle(color = Terracotta, textDecoration = TextDecoration.Underline)) { append("隐私政策") }
        pop()
    }
    // getStringAnnotations(off, off) returns the annotations covering the tapped offset. A tap on
    // the prefix or the joining text matches none, so nothing is opened.
    ClickableText(
        text = text,
        onClick = { off ->
            text.getStringAnnotations(off, off).firstOrNull()?.let { range ->
                when (range.tag) {
                    "ua" -> onOpenAgreement()
                    "pp" -> onOpenPrivacy()
                }
            }
        },
    )
}

// Shared palette colours and the AuthShell layout: a gradient backdrop, a scrollable
// column with a title, a brand line and a translucent content card, plus an optional
// slot pinned to the top end.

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
                    listOf(DeepNavy, Color(0xFF34465F), Color(0xFF465269))
                )
            ),
    ) {
        // The extra top padding when topTrailing is set leaves room for the pinned slot, so the
        // title does not start under it.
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
                color = Terracotta,
                fontSize = 18.sp,
            )
            // Every screen's form content is placed in this rounded, nearly opaque card and
            // scrolls with the title above it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(WarmSand.copy(alpha = 0.96f), RoundedCornerShape(24.dp))
                    .padding(20.dp),
            ) {
                content()
            }
        }
        // The trailing slot sits outside the scrolling column, so it stays pinned at the top end
        // while the form scrolls. zIndex keeps it drawn above the column.
        if (topTrailing != null) {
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

// The verification-code row with its text field, which counts
// down before a new code may be requested.
@Composable
private fun AuthCodeRow(
    code: String,
    onCodeChange: (String) -> Unit,
    phone: String,
    onMessageChange: (String) -> Unit,
) {
    // This scope belongs to the row itself, so a send in progress is cancelled if the row leaves
    // composition.
    val scope = rememberCoroutineScope()
    val api = remember { LinLanAppContainer.apiClient() }
    // The countdown is remembered per row instance; leaving the screen and coming back starts
    // again at 0.
    var cooldown by remember { mutableIntStateOf(0) }
    // Each change of cooldown restarts this effect, which waits one second and decrements once.
    // After a successful send, 60 becomes 59 a second later and so on, reaching 0 after about
    // sixty seconds, where the effect stops.
    LaunchedEffect(cooldown) {
        if (cooldown > 0) {
            delay(1000)
            cooldown -= 1
        }
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        AuthField(code, onCodeChange, "验证码", modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        TextButton(
            onClick = {
                if (phone.isBlank() || cooldown > 0) return@TextButton
                scope.launch {
                    runCatching { api.sendSms(phone) }
                        .onSuccess { cooldown = 60; onMessageChange("验证码已发送") }
                        .onFailure { onMessageChange(it.message ?: "发送失败") }
                }
            },
            enabled = cooldown <= 0 && phone.isNotBlank(),
        ) {
            Text(
                if (cooldown > 0) "${cooldown}s" else "获取验证码",
                color = if (cooldown > 0) Color.Gray else Clay, fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    isPassword: Boolean = false,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    // PasswordVisualTransformation masks only what is drawn; value and onValueChange still carry
    // the raw text.
    OutlinedTextField(
        value = value, onValueChange = onValueChange, modifier = modifier,
        label = { Text(label) }, visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = true, shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Terracotta, focusedLabelColor = DeepNavy, cursorColor = Terracotta),
    )
}

/** The auth forms' submit button: full width and filled, greyed out while disabled. */
@Composable
private fun AuthPrimaryButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // The caller decides when the button is enabled; while it is disabled, taps are not delivered
    // to onClick.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Terracotta, contentColor = WarmSand),
    ) { Text(text) }
}

/** Consent counts when it was stored earlier, given in the dialog, or ticked in the form. */
private fun canSubmitPrivacyConsent(
    persistedAccepted: Boolean,
    dialogAccepted: Boolean,
    checkboxChecked: Boolean,
): Boolean = persistedAccepted || dialogAccepted || checkboxChecked

/** The public legal pages, each with a fallback address of the same document. */
private object LinLanPublicLegalLinks {
    /**
     * const val accepts only compile-time constants, so the LinLanAppConstants values referenced
     * here must themselves be const.
     */
    const val PRIVACY_URL = LinLanAppConstants.PRIVACY_POLICY_URL
    const val PRIVACY_POLICY_FALLBACK_URL = "https://docs.example/privacy_protocol.html"
    const val TERMS_URL = LinLanAppConstants.USER_AGREEMENT_URL
    const val TERMS_OF_USE_FALLBACK_URL = "https://docs.example/user_agreement.html"
}
