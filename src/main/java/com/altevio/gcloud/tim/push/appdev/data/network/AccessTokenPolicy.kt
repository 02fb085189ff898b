/*
 * Decides when a stored access token must be refreshed and builds the Bearer authorization header.
 * Tokens that are empty or contain whitespace raise an ApiException flagged unauthorized.
 */
package com.altevio.gcloud.tim.push.appdev.data.network

import com.altevio.gcloud.tim.push.appdev.data.model.AuthSession
import java.text.SimpleDateFormat
import java.util.Locale

object AccessTokenPolicy {
    fun needsRefresh(session: AuthSession, now: Long = System.currentTimeMillis()): Boolean {
        if (session.token.isBlank()) return true
        // When no expiry is recorded, the token counts as still valid.
        if (session.tokenExpiresAt.isBlank()) return false
        // Tries ISO-8601 offset timestamps without and then with milliseconds; a value matching
        // neither also counts as valid.
        val expiresAt = listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
            .firstNotNullOfOrNull { pattern ->
                runCatching {
                    SimpleDateFormat(pattern, Locale.US).parse(session.tokenExpiresAt)?.time
                }.getOrNull()
            } ?: return false
        // Refreshes one minute early, so expiry at now + 30 s returns true and at now + 90 s
        // returns false.
        return expiresAt <= now + REFRESH_AHEAD_MS
    }

    fun header(token: String): String {
        val clean = token.trim()
        if (clean.isEmpty() || clean.any(Char::isWhitespace)) throw ApiException("登录已失效，请重新登录", true)
        return "Bearer $clean"
    }

    private const val REFRESH_AHEAD_MS = 60_000L
}
