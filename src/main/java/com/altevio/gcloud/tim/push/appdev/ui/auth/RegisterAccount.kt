/*
 * Runs one registration attempt: marks loading, calls the repository with a blank code or invite
 * sent as null, then stores consent and calls onRegistered, or shows the exception message.
 */
package com.altevio.gcloud.tim.push.appdev.ui.auth

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.LinLanAuthRepository
import com.altevio.gcloud.tim.push.appdev.data.local.LinLanAppPrefs

private suspend fun registerAccount(
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    auth: LinLanAuthRepository,
    phoneVal: String,
    nickVal: String,
    prefs: LinLanAppPrefs,
    onRegistered: () -> Unit,
    codeState: MutableState<String>,
    passwordState: MutableState<String>,
    inviteState: MutableState<String>,
    agreedState: MutableState<Boolean>,
) {
    loadingState.value = true
    errorState.value = null
    // A throw from register, the prefs write or onRegistered is caught here, so loading is cleared
    // either way.
    val result = runCatching {
        auth.register(
            phoneVal,
            codeState.value.trim().ifBlank { null },
            nickVal,
            passwordState.value,
            inviteState.value.trim().ifBlank { null },
        )
        // Consent is only ever set here, never cleared.
        if (agreedState.value) prefs.privacyAccepted = true
        onRegistered()
    }
    result.exceptionOrNull()?.let { errorState.value = it.message }
    loadingState.value = false
}
