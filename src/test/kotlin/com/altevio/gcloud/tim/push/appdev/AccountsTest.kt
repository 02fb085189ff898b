package com.altevio.gcloud.tim.push.appdev

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.altevio.gcloud.tim.push.appdev.data.network.ApiException
import com.altevio.gcloud.tim.push.appdev.data.network.DeviceApprovalRequired
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanDomainPoolManager
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.runBlocking
import standin.backend.BackendStandIn
import java.net.InetAddress
import java.net.ServerSocket
import java.net.InetSocketAddress
import java.time.Duration

/** Accounts: the auth screens and the repository they call, against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
class AccountsTest {
    @get:Rule
    val app = AppDriver()

    private var backend: BackendStandIn? = null
    private val phone = "13800000001"
    private val repo get() = LinLanAppContainer.authRepository()
    /**
     * A getter, so each read awaits the current session again and sees what the preceding call
     * changed.
     */
    private val session get() = app.await { LinLanAppContainer.sessionStore().currentSession() }

    @Before
    fun startBackend() {
        // Fully qualified because an unqualified startBackend() here would resolve to this member
        // function and call itself.
        backend = com.altevio.gcloud.tim.push.appdev.startBackend()
    }

    @After
    fun stopBackend() {
        backend?.stop()
    }

    /**
     * Returns the new account's user ID; tests compare it with login results and use the device
     * argument to require device approval.
     */
    private fun account(password: String = "secret1", device: String? = null) =
        backend!!.createAccount(phone, "阿青", password, device)

    /**
     * If the block completes normally, exceptionOrNull is null and error throws, so a missing
     * failure fails the test.
     */
    private fun failure(block: suspend () -> Unit): Throwable =
        runCatching { app.await { block() } }.exceptionOrNull() ?: error("expected a failure")

    @Test
    fun forgottenPasswordIsResetWithAnSmsCode() {
        account()
        app.launch()
        app.waitFor("同意")
        app.tap("同意")
        app.waitFor("忘记密码")
        app.tap("忘记密码")
        app.waitFor("重置密码")
        app.type("手机号", phone)
        app.tap("获取验证码")
        // The code is polled for because the SMS is only sent after the tap, and typing it earlier
        // would type null.
        app.waitUntil("the code") { backend!!.lastSmsCode(phone) != null }
        app.type("验证码", backend!!.lastSmsCode(phone))
        app.type("新密码", "newpass9")
        app.tap("确认重置")
        app.waitFor("密码已重置，请使用新密码登录")
        // The old password must now be refused, and the new one must log into the same registered
        // user.
        assertTrue(failure { repo.loginWithPassword(phone, "secret1") } is ApiException)
        assertEquals(backend!!.registeredUserId(phone), app.await { repo.loginWithPassword(phone, "newpass9") }.userId)
    }

    @Test
    fun passwordLoginSignsIntoImAndLogoutSignsOut() {
        val userId = account()
        app.launch()
        val signedIn = app.await { repo.loginWithPassword(phone, "secret1") }
        assertEquals(userId, signedIn.userId)
        assertTrue(session.isLoggedIn)
        // The IM SDK's login user must match the backend user, so the login also signed into IM.
        assertEquals(userId, com.tencent.imsdk.v2.V2TIMManager.getInstance().loginUser)
        assertEquals(LinLanImManager.ConnectionState.Connected, LinLanImManager.connectionState.value)
        assertEquals(phone, LinLanAppContainer.appPrefs().accountPhone)
        app.await { repo.logout() }
        assertFalse(session.isLoggedIn)
        assertEquals(null, com.tencent.imsdk.v2.V2TIMManager.getInstance().loginUser)
    }

    @Test
    fun anExpiredUserSigIsRenewedAndImLogsInAgain() {
        account()
        app.launch()
        val first = app.await { repo.loginWithPassword(phone, "secret1") }
        com.tencent.imsdk.v2.V2TIMStandInCloud.expireUserSig()
        app.waitUntil("a new UserSig") { session.userSig != first.userSig }
        app.waitUntil("IM connected again") { LinLanImManager.connectionState.value == LinLanImManager.ConnectionState.Connected }
        assertEquals(first.userId, com.tencent.imsdk.v2.V2TIMManager.getInstance().loginUser)
    }

    @Test
    fun wrongPasswordAndWrongCodeAreRefused() {
        account()
        app.launch()
        assertTrue(failure { repo.loginWithPassword(phone, "wrong-pass") } is ApiException)
        app.await { LinLanAppContainer.apiClient().sendSms(phone) }
        // Picks a code that surely differs from the sent one: a sent "000000" gives "111111", and
        // any other code gives "000000".
        val wrong = if (backend!!.lastSmsCode(phone) == "000000") "111111" else "000000"
        assertTrue(failure { repo.loginWithCode(phone, wrong) } is ApiException)
        assertFalse(session.isLoggedIn)
    }

    @Test
    fun newDeviceWaitsForApprovalThenGetsIn() {
        account(device = "trusted-phone")
        app.launch()
        // The challenge travels inside the exception, and the session must stay logged out until
        // approval completes.
        val challenge = (failure { repo.loginWithPassword(phone, "secret1") } as DeviceApprovalRequired).challenge
        assertFalse(session.isLoggedIn)
        val id = challenge.getLong("challenge_id")
        assertEquals("pending", app.await { LinLanAppContainer.apiClient().challengeStatus(challenge) })
        // The challenge is decided before completeDeviceApproval, so that call finds it already
        // decided.
        backend!!.decideChallenge(id, true, true)
        app.await { repo.completeDeviceApproval(challenge, phone) }
        assertTrue(session.isLoggedIn)
    }

    @Test
    fun totpAccountsAreRefused() {
        account()
        backend!!.setTotpRequired(phone, true)
        app.launch()
        // This refusal is recognised by its message text, not by an exception type.
        assertTrue(failure { repo.loginWithPassword(phone, "secret1") }.message!!.contains("验证器"))
        assertFalse(session.isLoggedIn)
    }

    @Test
    fun tokenIsRefreshedAMinuteBeforeItExpires() {
        account()
        // A 50-second lifetime is already inside the one-minute window, so fetchProfile must
        // refresh first and both tokens change.
        backend!!.setAccessTokenLifetime(Duration.ofSeconds(50))
        app.launch()
        val first = app.await { repo.loginWithPassword(phone, "secret1") }
        app.await { LinLanAppContainer.apiClient().fetchProfile() }
        assertNotEquals(first.token, session.token)
        assertNotEquals(first.refreshToken, session.refreshToken)
    }

    @Test
    fun a401RefreshesOnceAndRetriesAndASecond401ClearsTheSession() {
        val userId = account()
        app.launch()
        val first = app.await { repo.loginWithPassword(phone, "secret1") }
        // Expiring only this token makes the first 401 refresh and retry, so the profile still
        // loads.
        backend!!.expireAccessToken(first.token)
        assertEquals(userId, app.await { LinLanAppContainer.apiClient().fetchProfile() }.imUserId)
        assertNotEquals(first.token, session.token)
        // With every token revoked the refresh fails too, so the second 401 surfaces as an
        // unauthorized ApiException and clears the session.
        backend!!.revokeAllTokens(userId)
        val error = failure { LinLanAppContainer.apiClient().fetchProfile() }
        assertTrue(error is ApiException && error.unauthorized)
        assertFalse(session.isLoggedIn)
    }

    @Test
    fun aCachedOriginThatNeverAnswersHoldsTheFirstRequestOnlyForTheQuickProbe() {
        // Takes connections and never answers them.
        val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        try {
            // commit writes synchronously, so ensureReady reads the silent origin as the last good
            // one.
            ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("domain_pool_cache", Context.MODE_PRIVATE)
                .edit().putString("last_good_origin_v4", "http://127.0.0.1:${silent.localPort}").commit()
            val started = System.nanoTime()
            runBlocking { LinLanDomainPoolManager.ensureReady() }
            // The silent origin must hold ensureReady for under 4 s instead of a full request
            // timeout.
            assertTrue(Duration.ofNanos(System.nanoTime() - started) < Duration.ofSeconds(4))
        } finally {
            silent.close()
        }
        app.waitUntil("the probe to move on to the next origin") { ":18080/" in LinLanDomainPoolManager.currentBaseUrl() }
    }

    @Test
    fun aLoginReplyWithoutTheImCredentialsIsRefused() {
        backend!!.stop()
        backend = null
        val incomplete = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0)
        incomplete.createContext("/") { exchange ->
            val body = """{"code":0,"message":"ok","data":{"user_id":"u1","token":"t1","refresh_token":"r1"}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        incomplete.start()
        try {
            app.launch()
            // The login must fail with the incomplete-reply message and must leave the session
            // logged out.
            assertTrue(failure { repo.loginWithPassword(phone, "secret1") }.message!!.contains("登录响应不完整"))
            assertFalse(session.isLoggedIn)
        } finally {
            // Stopped with no delay, in finally, so the port is released even when an assertion
            // fails.
            incomplete.stop(0)
        }
    }
}
