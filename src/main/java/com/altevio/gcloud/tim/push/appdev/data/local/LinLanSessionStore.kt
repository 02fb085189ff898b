/*
 * Persists the login session in a Preferences DataStore named linlan_session and exposes it as a
 * Flow of AuthSession. Missing keys map to AuthSession defaults, so after clearSession the flow
 * emits sdkAppId 0 and empty strings, which isLoggedIn treats as logged out. Every write runs
 * inside a DataStore edit transaction. replaceSessionIfCurrent does its comparison and its writes
 * in one transaction, so a caller holding a stale session cannot overwrite one that changed in the
 * meantime. The device ID lives in the same store but outside the session keys, so it survives
 * clearing the session.
 */
package com.altevio.gcloud.tim.push.appdev.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.altevio.gcloud.tim.push.appdev.data.model.AuthSession
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * A top-level delegate yields one DataStore for this file name per process. DataStore does not
 * allow two active instances for the same file.
 */
private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "linlan_session")

class LinLanSessionStore(private val context: Context) {
    // mustChangePassword is never stored, so every session read back here carries its default of
    // false.
    val sessionFlow: Flow<AuthSession> = context.sessionDataStore.data.map { preferences ->
        AuthSession(
            sdkAppId = preferences[Keys.SDK_APP_ID] ?: 0,
            userId = preferences[Keys.USER_ID].orEmpty(),
            userSig = preferences[Keys.USER_SIG].orEmpty(),
            userSigExpiresAt = preferences[Keys.USER_SIG_EXPIRES].orEmpty(),
            token = preferences[Keys.TOKEN].orEmpty(),
            tokenExpiresAt = preferences[Keys.TOKEN_EXPIRES].orEmpty(),
            refreshToken = preferences[Keys.REFRESH_TOKEN].orEmpty()
        )
    }

    // Suspends until DataStore emits its current data and returns that one snapshot, without
    // following later changes.
    suspend fun currentSession(): AuthSession = sessionFlow.first()

    suspend fun saveSession(session: AuthSession) {
        context.sessionDataStore.edit { preferences ->
            preferences[Keys.SDK_APP_ID] = session.sdkAppId
            preferences[Keys.USER_ID] = session.userId
            preferences[Keys.USER_SIG] = session.userSig
            preferences[Keys.USER_SIG_EXPIRES] = session.userSigExpiresAt
            preferences[Keys.TOKEN] = session.token
            preferences[Keys.TOKEN_EXPIRES] = session.tokenExpiresAt
            preferences[Keys.REFRESH_TOKEN] = session.refreshToken
        }
    }

    // Stores next only while the stored user, token and refresh token still match expected.
    suspend fun replaceSessionIfCurrent(expected: AuthSession, next: AuthSession): Boolean {
        var replaced = false
        // DataStore applies edit blocks one at a time against the latest stored data, so another
        // edit of this store cannot slip between the check and the writes.
        context.sessionDataStore.edit { preferences ->
            if (
                preferences[Keys.USER_ID].orEmpty() == expected.userId &&
                preferences[Keys.TOKEN].orEmpty() == expected.token &&
                preferences[Keys.REFRESH_TOKEN].orEmpty() == expected.refreshToken
            ) {
                preferences[Keys.SDK_APP_ID] = next.sdkAppId
                preferences[Keys.USER_ID] = next.userId
                preferences[Keys.USER_SIG] = next.userSig
                preferences[Keys.USER_SIG_EXPIRES] = next.userSigExpiresAt
                preferences[Keys.TOKEN] = next.token
                preferences[Keys.TOKEN_EXPIRES] = next.tokenExpiresAt
                preferences[Keys.REFRESH_TOKEN] = next.refreshToken
                replaced = true
            }
        }
        // Only userId, token and refreshToken are compared; sdkAppId and userSig are ignored. If
        // any of the three differs, nothing is written and false is returned.
        return replaced
    }

    suspend fun clearSession() {
        context.sessionDataStore.edit { preferences ->
            preferences.remove(Keys.SDK_APP_ID)
            preferences.remove(Keys.USER_ID)
            preferences.remove(Keys.USER_SIG)
            preferences.remove(Keys.USER_SIG_EXPIRES)
            preferences.remove(Keys.TOKEN)
            preferences.remove(Keys.TOKEN_EXPIRES)
            preferences.remove(Keys.REFRESH_TOKEN)
        }
    }

    suspend fun deviceId(): String {
        val existing = context.sessionDataStore.data.first()[Keys.DEVICE_ID]
        // A blank stored value is treated like a missing one. A new random UUID is created, saved
        // and returned in its place.
        if (!existing.isNullOrBlank()) {
            return existing
        }
        val created = UUID.randomUUID().toString()
        context.sessionDataStore.edit { preferences ->
            preferences[Keys.DEVICE_ID] = created
        }
        return created
    }

    private object Keys {
        val SDK_APP_ID = intPreferencesKey("sdk_app_id")
        val USER_ID = stringPreferencesKey("user_id")
        val USER_SIG = stringPreferencesKey("user_sig")
        val USER_SIG_EXPIRES = stringPreferencesKey("user_sig_expires_at")
        val TOKEN = stringPreferencesKey("token")
        val TOKEN_EXPIRES = stringPreferencesKey("token_expires_at")
        val REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        val DEVICE_ID = stringPreferencesKey("device_id")
    }
}
