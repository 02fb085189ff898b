/*
 * Requests an SMS code for the trimmed phone number and reports the outcome text through onSent.
 */
package com.altevio.gcloud.tim.push.appdev.ui.auth

import androidx.compose.runtime.MutableIntState
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient

private suspend fun authCodeRowSend(
    api: LinLanApiClient,
    phone: String,
    onSent: (String) -> Unit,
    coolDown: MutableIntState,
) {
    runCatching {
        api.sendSms(phone.trim())
    }.onSuccess {
        onSent("验证码已发送")
        // Set only on success, so a failed send leaves the countdown as it was and the user can
        // retry.
        coolDown.intValue = 60
    }.onFailure {
        onSent(it.message ?: "发送失败")
    }
}
