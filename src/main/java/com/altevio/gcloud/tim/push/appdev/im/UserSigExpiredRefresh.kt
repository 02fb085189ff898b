/*
 * Recovers from an expired user signature. It fetches a fresh session from the API client and
 * applies the session's app ID to the runtime config. It then logs in to IM and refreshes the RTC
 * login state with the new user ID and signature, in that order.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.core.LinLanRuntimeConfig
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcCallManager

// Refreshes the session and logs in again; any failure marks the connection as disconnected.
internal suspend fun refreshAfterUserSigExpired() {
    // A throw at any step skips the steps after it. runCatching also catches
    // CancellationException, so cancellation ends up marking the state Disconnected too.
    runCatching {
        val session = LinLanAppContainer.apiClient().refreshSession()
        LinLanRuntimeConfig.applySdkAppId(session.sdkAppId)
        LinLanImManager.login(session.userId, session.userSig)
        LinLanRtcCallManager.refreshLoginState(
            session.userId,
            session.userSig,
        )
    }.onFailure {
        LinLanImManager._connectionState.value = LinLanImManager.ConnectionState.Disconnected
    }
}
