/*
 * Holds login credentials and expiry strings. isLoggedIn requires non-blank userId, userSig and
 * token, and ignores the expiry values and refreshToken.
 */
package com.altevio.gcloud.tim.push.appdev.data.model

data class AuthSession(
    val sdkAppId: Int = 0,
    val userId: String = "",
    val userSig: String = "",
    val userSigExpiresAt: String = "",
    val token: String = "",
    val tokenExpiresAt: String = "",
    val refreshToken: String = "",
    val mustChangePassword: Boolean = false,
) {
    val isLoggedIn: Boolean
        get() = userId.isNotBlank() && userSig.isNotBlank() && token.isNotBlank()
}
