/*
 * Runs sign-in, session restore and sign-out across the API client, session store, IM, RTC and
 * push managers. Each login path (password, code, registration, device approval) gets an
 * AuthSession from the API client and passes it to completeImLogin, which sets up IM with the
 * session's SDK app id, logs into IM within 5 s, then sets up RTC and push. bootstrap prepares
 * routing, IM and RTC before any restore. decideSplashLoggedIn runs bootstrap and restoreSession
 * within 3.8 s and moves unfinished work to a background scope. logout stops an active run, tears
 * down RTC, push and IM, then clears the stored session.
 */
package com.altevio.gcloud.tim.push.appdev.data

import android.content.Context
import android.content.Intent
import android.util.Log

import com.altevio.gcloud.tim.push.appdev.core.LinLanRuntimeConfig
import com.altevio.gcloud.tim.push.appdev.data.local.LinLanAppPrefs
import com.altevio.gcloud.tim.push.appdev.data.local.LinLanSessionStore
import com.altevio.gcloud.tim.push.appdev.data.model.AuthSession
import com.altevio.gcloud.tim.push.appdev.data.network.ApiException
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.push.LinLanPushManager
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcCallManager
import com.altevio.gcloud.tim.push.appdev.run.RunState
import com.altevio.gcloud.tim.push.appdev.run.RunTrackingService
import com.tencent.imsdk.v2.V2TIMManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

class LinLanAuthRepository(
    private val context: Context,
    private val sessionStore: LinLanSessionStore,
    private val apiClient: LinLanApiClient
) {
    /**
     * The SupervisorJob keeps one failed background job from cancelling the others, and jobs
     * launched here outlive the splash coroutine that starts them.
     */
    private val bgScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val appPrefs = LinLanAppPrefs(context)

    suspend fun bootstrap() {
        // A routing failure is only logged, so IM and RTC setup still run.
        runCatching { apiClient.initializeRouting() }
            .onFailure { Log.w(TAG, "domain pool: ${it.message}") }
        val session = sessionStore.currentSession()
        // A stored sdkAppId of zero or below falls back to DEFAULT_SDK_APP_ID, the same rule
        // completeImLogin applies.
        val appId = if (session.sdkAppId > 0) session.sdkAppId else DEFAULT_SDK_APP_ID
        LinLanRuntimeConfig.applySdkAppId(appId)
        LinLanImManager.init(context, appId)
        LinLanRtcCallManager.setup(context)
    }

    suspend fun currentSession(): AuthSession = sessionStore.currentSession()

    suspend fun decideSplashLoggedIn(): Boolean {
        val snapshot = sessionStore.currentSession()
        // Counts as a local session if it is flagged logged in, or if both userId and refresh
        // token remain, which is what restoreSession needs.
        val hadLocalSession = snapshot.isLoggedIn || (snapshot.userId.isNotBlank() && snapshot.refreshToken.isNotBlank())
        // The whole bootstrap and restore gets 3800 ms. A null result means the timeout hit, and
        // false means there was no local session.
        val restored = withTimeoutOrNull(3800L) {
            bootstrap()
            if (!hadLocalSession) return@withTimeoutOrNull false
            restoreSession() != null
        }
        if (restored == true) return true
        // When a restore failed or timed out but the store still says logged in, the splash
        // reports logged in and finishes the IM login in the background.
        if (hadLocalSession && sessionStore.currentSession().isLoggedIn) {
            bgScope.launch { runCatching { ensureSessionReady() } }
            return true
        }
        // A false result means bootstrap already finished in time, so only a timeout schedules it
        // again.
        if (restored == null) {
            bgScope.launch { runCatching { bootstrap() } }
        }
        return false
    }

    suspend fun ensureSessionReady() {
        val session = sessionStore.currentSession()
        if (!session.isLoggedIn) return
        val loginUserId = runCatching { V2TIMManager.getInstance().loginUser }.getOrNull() ?: ""
        // If IM is already logged in as this user, nothing is redone. A throwing IM call yields an
        // empty id, which forces a restore.
        if (loginUserId == session.userId) return
        runCatching {
            bootstrap()
            restoreSession()
        }.onFailure { Log.w(TAG, "ensureSessionReady: ${it.message}") }
    }

    suspend fun loginWithPassword(phone: String, password: String): AuthSession {
        val session = apiClient.loginWithPassword(phone, password)
        completeImLogin(session)
        appPrefs.accountPhone = phone.trim()
        return session
    }

    suspend fun completeDeviceApproval(challenge: JSONObject, phone: String) {
        val session = apiClient.exchangeChallenge(challenge)
        completeImLogin(session)
        appPrefs.accountPhone = phone.trim()
    }

    suspend fun loginWithCode(phone: String, code: String): AuthSession {
        val session = apiClient.loginWithCode(phone, code)
        completeImLogin(session)
        appPrefs.accountPhone = phone.trim()
        return session
    }

    suspend fun register(
        phone: String,
        code: String?,
        nickname: String,
        password: String,
        inviteCode: String?
    ): AuthSession {
        val session = apiClient.register(phone, code, nickname, password, inviteCode)
        completeImLogin(session)
        appPrefs.accountPhone = phone.trim()
        return session
    }

    suspend fun restoreSession(): AuthSession? {
        val cached = sessionStore.currentSession()
        if (!cached.isLoggedIn && (cached.userId.isBlank() || cached.refreshToken.isBlank())) {
            return null
        }
        // completeImLogin has its own 5000 ms IM limit inside this 5000 ms limit, so a slow
        // refresh can make the outer one expire first and return null.
        return withTimeoutOrNull(5000L) {
            val result = runCatching {
                val refreshed = apiClient.refreshSession()
                completeImLogin(refreshed)
                refreshed
            }
            result.getOrElse { e ->
                if (e is ApiException && e.unauthorized) {
                    return@withTimeoutOrNull null
                }
                // Other refresh failures fall back to an IM login with the cached userSig. If that
                // also throws, the result is null.
                runCatching {
                    completeImLogin(cached)
                }.getOrNull() ?: return@withTimeoutOrNull null
                cached
            }
        }
    }

    suspend fun logout() {
        if (RunState.session.value.active) {
            // Sends the "stop" action to the tracking service only while a run is active.
            context.startService(Intent(context, RunTrackingService::class.java).apply {
                action = "stop"
            })
        }
        runCatching { LinLanRtcCallManager.logoutCleanup() }
        LinLanPushManager.unregister()
        runCatching { LinLanImManager.logout() }
        // The session is cleared only after RTC, push and IM teardown have been called.
        sessionStore.clearSession()
        appPrefs.accountPhone = ""
    }

    private suspend fun completeImLogin(session: AuthSession) {
        val appId = if (session.sdkAppId > 0) session.sdkAppId else DEFAULT_SDK_APP_ID
        LinLanRuntimeConfig.applySdkAppId(appId)
        LinLanImManager.init(context, appId)
        withTimeoutOrNull(5000L) {
            LinLanImManager.login(session.userId, session.userSig)
        } ?: throw Exception("IM 登录超时")
        LinLanRtcCallManager.setup(context)
        LinLanRtcCallManager.refreshLoginState(session.userId, session.userSig)
        LinLanPushManager.registerIfAvailable(context, session.userId)
        // A profile fetch failure is ignored, so login still succeeds without RTC profile data.
        runCatching {
            val profile = apiClient.fetchProfile()
            LinLanRtcCallManager.updateSelfProfile(profile.nickname, profile.avatarUrl)
        }
    }

    companion object {
        private const val TAG = "LinLanAuthRepository"
        private const val DEFAULT_SDK_APP_ID = 1600163137
    }
}
