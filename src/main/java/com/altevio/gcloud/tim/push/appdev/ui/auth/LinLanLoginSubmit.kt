/*
 * Attempts a login by SMS code or by password, clearing any earlier error first and keeping
 * loading set while it runs. On success it records privacy consent if agreed and calls onLoggedIn.
 * A DeviceApprovalRequired failure stores its challenge instead of an error text.
 */
package com.altevio.gcloud.tim.push.appdev.ui.auth

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.LinLanAuthRepository
import com.altevio.gcloud.tim.push.appdev.data.local.LinLanAppPrefs
import com.altevio.gcloud.tim.push.appdev.data.network.DeviceApprovalRequired
import org.json.JSONObject

private suspend fun linLanLoginSubmit(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    auth: LinLanAuthRepository,
    prefs: LinLanAppPrefs,
    onLoggedIn: () -> Unit,
    useSms: MutableState<Boolean>,
    phone: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
    agreed: MutableState<Boolean>,
    challenge: MutableState<JSONObject?>,
) {
    loading.value = true
    error.value = null
    runCatching {
        if (useSms.value)
            auth.loginWithCode(phone.value.trim(), code.value.trim())
        else
            auth.loginWithPassword(phone.value.trim(), password.value)
        if (agreed.value) prefs.privacyAccepted = true
        // onLoggedIn runs inside runCatching, so anything it throws is handled by the failure
        // branch below.
        onLoggedIn()
    }.onFailure {
        if (it is DeviceApprovalRequired) {
            challenge.value = it.challenge
        } else {
            error.value = it.message
        }
    }
    // This is outside runCatching, so loading clears after both success and failure.
    loading.value = false
}
