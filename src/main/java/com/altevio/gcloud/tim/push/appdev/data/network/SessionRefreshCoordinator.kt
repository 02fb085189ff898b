/*
 * Serializes refreshes of an auth session behind one mutex, using callbacks to read, refresh
 * remotely, save and clear it. A caller snapshots the session, then re-reads it under the lock and
 * either returns a session another caller already refreshed, clears it, or refreshes and saves it.
 */
package com.altevio.gcloud.tim.push.appdev.data.network

import com.altevio.gcloud.tim.push.appdev.data.model.AuthSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SessionRefreshCoordinator(
    private val read: suspend () -> AuthSession,
    private val refreshRemote: suspend (AuthSession) -> AuthSession,
    private val save: suspend (observed: AuthSession, refreshed: AuthSession) -> Boolean,
    private val clear: suspend (observed: AuthSession) -> Unit,
) {
    /**
     * Held across the remote call, so concurrent callers queue and each re-checks the session once
     * it gets the lock.
     */
    private val mutex = Mutex()

    suspend fun refresh(rejectedToken: String? = null): AuthSession {
        val observed = read()
        // NonCancellable lets a started refresh still save or clear when the caller is cancelled.
        return withContext(NonCancellable + Dispatchers.IO) {
            mutex.withLock {
                val session = read()
                // Another caller already refreshed, or the rejected token has since been replaced.
                if (session.isLoggedIn && session.refreshToken != observed.refreshToken ||
                    session.isLoggedIn && rejectedToken != null && session.token != rejectedToken
                ) return@withContext session
                if (session.refreshToken.isBlank()) {
                    // Clears only if the stored session is unchanged, so one written meanwhile
                    // survives.
                    if (read() == session) clear(session)
                    throw ApiException("登录已失效，请重新登录", unauthorized = true)
                }
                try {
                    val refreshed = refreshRemote(session)
                    if (!refreshed.isLoggedIn || refreshed.refreshToken.isBlank()) {
                        throw ApiException("登录响应不完整，请重新登录", unauthorized = true)
                    }
                    val latest = read()
                    if (latest != session) {
                        if (latest.isLoggedIn) return@withContext latest
                        throw ApiException("登录已失效，请重新登录", unauthorized = true)
                    }
                    // When save returns false, the stored session is returned if it is logged in.
                    if (save(session, refreshed)) return@withContext refreshed
                    read().takeIf { it.isLoggedIn }
                        ?: throw ApiException("登录已失效，请重新登录", unauthorized = true)
                } catch (error: ApiException) {
                    // Only unauthorized errors clear, and only when the stored session is
                    // unchanged.
                    if (error.unauthorized && read() == session) {
                        clear(session)
                    }
                    throw error
                }
            }
        }
    }
}
