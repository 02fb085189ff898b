/*
 * Deletes the server account, then logs out locally, and reports the result through Compose state
 * and a toast.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient

internal suspend fun deleteAccountAndLogout(
    api: LinLanApiClient,
    context: Context,
    onLogout: () -> Unit,
    showDelete: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // One runCatching covers both calls, so a deleteAccount failure skips logout; showDelete is
    // cleared on either outcome.
    runCatching {
        api.deleteAccount()
        LinLanAppContainer.authRepository().logout()
    }.onSuccess {
        showDelete.value = false
        Toast.makeText(context, "账号已注销", Toast.LENGTH_SHORT).show()
        onLogout()
    }.onFailure {
        message.value = it.message
        showDelete.value = false
    }
}
