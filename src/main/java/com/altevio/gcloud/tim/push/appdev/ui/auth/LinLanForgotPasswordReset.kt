/*
 * Resets the password through the API using the trimmed phone and code, and writes a success or
 * failure text into message.
 */
package com.altevio.gcloud.tim.push.appdev.ui.auth

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient

private suspend fun linLanForgotPasswordReset(
    api: LinLanApiClient,
    phone: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
    message: MutableState<String?>,
) {
    runCatching {
        api.resetPassword(
            phone.value.trim(),
            code.value.trim(),
            password.value,
        )
    }.onSuccess {
        message.value = "密码已重置，请返回登录"
    }.onFailure {
        // An exception without a message stores null here.
        message.value = it.message
    }
}
