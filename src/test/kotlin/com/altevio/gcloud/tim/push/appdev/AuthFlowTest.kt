/*
 * Drives registration, password and SMS-code login, new-device approval and session expiry through
 * the login screens, against a BackendStandIn started before each test and stopped after it. Each
 * test launches the app, accepts the consent, fills the form by field label, then steps until the
 * session store reports a login and the phone field is gone.
 */
package com.altevio.gcloud.tim.push.appdev

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.BackendStandIn

/** The auth jobs as a person does them, through the screens, against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
class AuthFlowTest {
    @get:Rule
    val app = AppDriver()

    private lateinit var backend: BackendStandIn
    private val phone = "13800000002"

    @Before
    fun startServices() {
        // startBackend binds port 18080 or, if that fails, a free port whose origin it writes into
        // the app's last-good-origin cache.
        backend = startBackend()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /**
     * app.await runs the suspend read on the main dispatcher and steps the looper until it
     * completes.
     */
    private fun signedIn() = app.await { LinLanAppContainer.sessionStore().currentSession() }.isLoggedIn

    private fun openLogin() {
        app.launch()
        app.waitFor("同意")
        app.tap("同意")
        app.waitFor("手机号")
    }

    private fun logIn() {
        openLogin()
        app.type("手机号", phone)
        app.type("密码", "secret1")
        app.tap("登录")
    }

    private fun sendCode(label: String = "获取验证码") {
        app.tap(label)
        // The tap only starts the request; the looper is stepped until the backend has recorded a
        // code for this phone, which the next type() reads.
        app.waitUntil("the SMS code") { backend.lastSmsCode(phone) != null }
    }

    /** The login screen has handed over: the session is stored and the auth form is gone. */
    private fun handedOver() = app.waitUntil("the main screen") { signedIn() && !app.shows("手机号") }

    @Test
    fun registerThroughTheForm() {
        openLogin()
        app.tap("注册账号")
        app.waitFor("创建账号")
        app.type("手机号", phone)
        sendCode()
        app.type("验证码", backend.lastSmsCode(phone))
        app.type("昵称", "小林")
        app.type("密码", "secret1")
        app.tap("创建账号")
        handedOver()
        assertEquals(backend.registeredUserId(phone), com.tencent.imsdk.v2.V2TIMManager.getInstance().loginUser)
    }

    @Test
    fun passwordLoginThroughTheForm() {
        backend.createAccount(phone, "小林", "secret1", null)
        logIn()
        handedOver()
    }

    @Test
    fun smsCodeLoginThroughTheForm() {
        backend.createAccount(phone, "小林", "secret1", null)
        openLogin()
        app.tap("验证码登录")
        app.type("手机号", phone)
        sendCode()
        app.type("验证码", backend.lastSmsCode(phone))
        app.tap("登录")
        handedOver()
    }

    @Test
    fun secondDeviceWaitsForApprovalThenGetsIn() {
        backend.createAccount(phone, "小林", "secret1", "first-phone")
        logIn()
        app.waitFor("完成新设备验证")
        assertFalse(signedIn())
        // single() fails unless exactly one challenge is pending; approving it lets the waiting
        // login finish.
        backend.decideChallenge(backend.pendingChallengeIds(phone).single(), true, true)
        handedOver()
    }

    @Test
    fun anExpiredSessionReturnsToTheLoginScreen() {
        backend.createAccount(phone, "小林", "secret1", null)
        logIn()
        handedOver()
        backend.revokeAllTokens(backend.registeredUserId(phone))
        // The fetch is expected to be refused now that the tokens are revoked, so its failure is
        // swallowed; the app must then return to the phone field by itself.
        runCatching { app.await { LinLanAppContainer.apiClient().fetchProfile() } }
        app.waitFor("手机号")
        assertFalse(signedIn())
    }
}
