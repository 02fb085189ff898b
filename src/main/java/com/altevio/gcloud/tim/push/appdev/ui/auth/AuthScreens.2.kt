package com.altevio.gcloud.tim.push.appdev.ui.auth

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.data.local.LinLanAppPrefs
import org.json.JSONObject

private fun splashNoOp(url: String, title: String) = Unit

// Reports the splash result only on the first call.
private fun finishSplashOnce(
    onResult: (Boolean) -> Unit,
    done: MutableState<Boolean>,
    loggedIn: Boolean,
) {
    // The done flag is set before onResult runs, so a repeat call made from inside onResult is
    // also ignored.
    if (isSplashDone(done)) return
    setSplashDone(done, true)
    onResult(loggedIn)
}

/**
 * Reports "not logged in" through the same once-only guard, so it cannot follow an earlier result.
 */
private fun finishSplashWithFalse(onResult: (Boolean) -> Unit, done: MutableState<Boolean>) {
    finishSplashOnce(onResult, done, false)
}

@Composable
fun LinLanLoginScreen(
    onLoggedIn: () -> Unit,
    onRegister: () -> Unit,
    onForgotPassword: () -> Unit,
    onOpenLegal: (url: String, title: String) -> Unit,
) {
    val ctx = LocalContext.current
    val appPrefs = remember { LinLanAppContainer.appPrefs() }
    // Both flags are read from prefs once, at first composition; after that only acceptPrivacy
    // changes them.
    val privacyAccepted = remember { mutableStateOf(appPrefs.privacyAccepted) }
    val showPrivacyDialog = remember { mutableStateOf(!appPrefs.privacyAccepted) }

    val isLoading = remember { mutableStateOf(false) }
    val account = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val region = remember { mutableStateOf("") }
    val agreed = remember { mutableStateOf(false) }
    val rememberMe = remember { mutableStateOf(false) }
    val pendingError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    val deviceApproval = remember { mutableStateOf<JSONObject?>(null) }
    // This dialog sits outside the privacy branch below, so it can show over either the consent
    // dialog or the login form.
    val approval = readDeviceApproval(deviceApproval)
    approval?.let { body ->
        val confirmAccount = readAccount(account).trim()
        DeviceApprovalDialog(
            body,
            confirmAccount,
            {
                // The approval state is cleared before onLoggedIn runs, so the dialog is gone even
                // if onLoggedIn navigates away or throws.
                dismissDeviceApprovalAndRun(deviceApproval, onLoggedIn)
            },
            {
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
                closeApp(ctx)
            },
            onOpenLegal,
        )
    } else {
        AuthShell(
            "欢迎回来",
        ) {
            linLanLoginContent(
                appPrefs,
                scope,
                authRepo,
                onLoggedIn,
                onForgotPassword,
                onRegister,
                account,
                agreed,
                region,
                pendingError,
                password,
                onOpenLegal,
                isLoading,
                rememberMe,
                privacyAccepted,
                deviceApproval,
            )
        }
    }
}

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

private fun dismissDeviceApprovalAndRun(state: MutableState<JSONObject?>, onConfirm: () -> Unit) {
    setDeviceApproval(state, null)
    onConfirm()
}

private fun dismissDeviceApproval(state: MutableState<JSONObject?>) {
    setDeviceApproval(state, null)
}

private fun acceptPrivacy(
    appPrefs: LinLanAppPrefs,
    privacyAccepted: MutableState<Boolean>,
    showPrivacyDialog: MutableState<Boolean>,
) {
    // The preference is written first so the next launch skips the dialog, then both in-memory
    // flags are set so the login form shows now.
    appPrefs.privacyAccepted = true
    setPrivacyAccepted(privacyAccepted, true)
    setPrivacyDialogVisible(showPrivacyDialog, false)
}

/**
 * If ctx is not an Activity, the safe cast makes this a no-op and the consent dialog stays open.
 */
private fun closeApp(ctx: Context) {
    (ctx as? Activity)?.finishAffinity()
}
