/*
 * Drives the me tab's settings and account-safety screens through the app's UI against a backend
 * and an IM cloud that run in this process. Before each test, the IM cloud is reset, a fresh
 * backend is started and a new account is created and logged in through the app, with the me tab
 * open. Each test taps and types through AppDriver, then checks the outcome on screen and also
 * where it is kept: the backend's own helpers, its HTTP API through call, or the app's container
 * objects. The tablet helpers act as a second device of the same account over the raw API, so
 * device approval and removal can be driven from this phone.
 */
package com.altevio.gcloud.tim.push.appdev

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMStandInCloud
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.BackendStandIn

/** The settings and account-safety jobs of the me tab, driven through the app's screens. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule
    val app = AppDriver()

    private lateinit var backend: BackendStandIn
    private val phone = "13800000044"
    /**
     * The backend's ID for the account; it is compared with the IM profile's owner and with the
     * author of sent feedback.
     */
    private lateinit var userId: String

    @Before
    fun startServices() {
        // Reset before anything else starts, so this test begins with no IM state left over from
        // an earlier one.
        V2TIMStandInCloud.reset()
        backend = startBackend()
        userId = backend.createAccount(phone, "阿青", PASSWORD, null)
        app.launch()
        app.logIn(phone)
        app.tap("我")
    }

    @After
    fun stopServices() {
        // Runs after a failing test too, so one test's server does not outlive it.
        backend.stop()
    }

    /**
     * Checks the entry is shown before tapping it, then settles so the next step works on the
     * screen the tap opened.
     */
    private fun open(entry: String) {
        app.see(entry)
        app.tap(entry)
        app.settle()
    }

    /**
     * Used once the app is logged out: it first waits for the phone field of the login screen.
     */
    private fun logInWith(password: String) {
        app.see("手机号")
        app.type("手机号", phone)
        app.type("密码", password)
        app.tap("登录")
    }

    /** Another phone of the same account logs in with the password; the backend's "data" answer. */
    private fun loginFromTablet(device: String = "tablet-1") = backend.call(
        "POST", "/login",
        JSONObject().put("phone", phone).put("password", PASSWORD).put("device_id", device)
            .put("device_name", "测试平板").put("platform", "android"),
    )

    /** The tablet's challenge, approved elsewhere, becomes its session token. */
    private fun exchange(challenge: JSONObject): String = backend.call(
        "POST", "/login-challenges/${challenge.getLong("challenge_id")}/exchange",
        JSONObject().put("pre_auth_token", challenge.getString("pre_auth_token")),
    ).getJSONObject("data").getString("token")

    @Test
    fun editProfileChangesAvatarNicknameAndId() {
        open("个人资料")
        app.see("更换头像")
        app.type("昵称", "青柚")
        app.tap("保存昵称")
        app.see("已保存")
        // The nickname has to reach the IM profile as well as the screen that confirmed the save.
        assertEquals("青柚", app.await { LinLanImManager.fetchUserBrief(userId) }?.nickName)

        app.tap("ID")
        app.see("修改ID")
        app.type("新ID", "linlan_2026")
        app.tap("确定")
        app.see("青柚号已更新")
        app.see("linlan_2026")

        // The picker is answered with this four-byte file; further down, the avatar URL is
        // downloaded and its bytes are compared with these, so any change to the bytes on upload
        // fails the test.
        val picture = File(app.activity.cacheDir, "face.png").apply { writeBytes(byteArrayOf(7, 1, 2, 9)) }
        app.tap("更换头像")
        app.tap("授权")
        app.answerPicker(picture)
        app.see("头像已更新")
        val profile = app.await { LinLanAppContainer.apiClient().fetchProfile() }
        assertArrayEquals(picture.readBytes(), URL(profile.avatarUrl).readBytes())
        // The IM profile must carry the same avatar URL that the app's API profile reports.
        assertEquals(profile.avatarUrl, app.await { LinLanImManager.fetchUserBrief(userId) }?.faceUrl)

        // Back on the me tab, the header must show both the new nickname and the new ID.
        app.back()
        app.see("青柚")
        app.see("ID：linlan_2026")
    }

    @Test
    fun changedPasswordIsTheOneThatLogsIn() {
        open("安全与隐私")
        open("修改密码")
        app.type("原密码", PASSWORD)
        app.type("新密码", "newpass9")
        app.tap("确认修改")
        // A successful change goes back to the security screen, which is where the
        // account-deletion entry is shown.
        app.see("注销账号")
        app.back()
        app.logOut()
        // The old password must stop working, and the new one must start working.
        logInWith(PASSWORD)
        app.see("手机号或密码错误")
        logInWith("newpass9")
        app.see("通讯录")
    }

    @Test
    fun wrongCurrentPasswordIsRefused() {
        open("安全与隐私")
        open("修改密码")
        app.type("原密码", "not-mine")
        app.type("新密码", "newpass9")
        app.tap("确认修改")
        app.see("原密码错误")
        // After the refusal the form stays open rather than closing.
        assertTrue(app.shows("确认修改"))
        // Two steps back leave the password form and then the security screen.
        app.back()
        app.back()
        app.logOut()
        // Because the change was refused, the original password still logs in.
        logInWith(PASSWORD)
        app.see("通讯录")
    }

    @Test
    fun notificationAndSoundSwitchOffAndOn() {
        val prefs = LinLanAppContainer.appPrefs()
        open("消息通知")
        app.tap("新消息通知")
        app.tap("声音")
        // The prefs are read right after the taps, so each switch must write its preference with
        // no separate save step.
        assertFalse(prefs.messageNotifyEnabled)
        assertFalse(prefs.soundNotifyEnabled)
        app.back()
        // Reopening and tapping again must turn both back on. That only happens if the screen
        // shows the stored state: a screen that started from the defaults would turn them off
        // again.
        open("消息通知")
        app.tap("新消息通知")
        app.tap("声音")
        assertTrue(prefs.messageNotifyEnabled)
        assertTrue(prefs.soundNotifyEnabled)
    }

    @Test
    fun teenModeIsSetWithAPinAndLeftWithIt() {
        open("青少年模式")
        app.type("设置4位数字密码", "2468")
        app.tap("开启青少年模式")
        app.see("青少年模式已开启")
        // Reopening the screen must still show the mode as on.
        app.back()
        open("青少年模式")
        app.see("青少年模式已开启")
        app.type("输入密码", "2468")
        app.tap("关闭青少年模式")
        app.see("青少年模式未开启")
        assertFalse(LinLanAppContainer.appPrefs().teenModeEnabled)
    }

    @Test
    fun teenModePinMustBeFourDigitsAndMatchToLeave() {
        open("青少年模式")
        // A PIN containing a letter is refused, and the mode stays off.
        app.type("设置4位数字密码", "12a4")
        app.tap("开启青少年模式")
        app.see("请输入4位数字密码")
        assertFalse(LinLanAppContainer.appPrefs().teenModeEnabled)
        app.type("设置4位数字密码", "1234")
        app.tap("开启青少年模式")
        // The wrong PIN (4321 against 1234) is refused, and the mode stays on.
        app.type("输入密码", "4321")
        app.tap("关闭青少年模式")
        app.see("密码错误")
        assertTrue(app.shows("青少年模式已开启"))
        assertTrue(LinLanAppContainer.appPrefs().teenModeEnabled)
    }

    @Test
    fun realNameIsRefusedWithABadIdNumberThenVerified() {
        open("实名认证")
        app.see("未实名认证")
        app.type("真实姓名", "张三")
        app.type("身份证号码", "110105194912310021")
        app.tap("提交认证")
        app.see("身份证号码格式不正确")
        // A refused submit keeps what was typed, for a retry.
        assertTrue(app.shows("张三"))
        // The two numbers differ only in their last character. The lower-case x is accepted and
        // shown upper-case, masked down to its first three and last four characters (3 + 11 stars
        // + 4 = 18).
        app.type("身份证号码", "11010519491231002x")
        app.tap("提交认证")
        app.see("已实名认证")
        app.see("证件号：110***********002X")
    }

    @Test
    fun realNameChecksTheName() {
        open("实名认证")
        app.see("未实名认证")
        // A Latin-letter name is refused with the prompt to enter a real name.
        app.type("真实姓名", "Zhang San")
        app.type("身份证号码", "11010519491231002X")
        app.tap("提交认证")
        app.see("请输入真实姓名")
        // Spaces around the name are not part of it.
        app.type("真实姓名", "  李四 ")
        app.tap("提交认证")
        // The shown name keeps only its last character: 李四 becomes *四.
        app.see("姓名：*四")
    }

    @Test
    fun devicesListShowsBothAndRevokesTheOther() {
        val challenge = loginFromTablet().getJSONObject("data")
        // The tablet's login is decided on the backend directly and then exchanged, so the tablet
        // is a signed-in second device before the list is opened.
        backend.decideChallenge(challenge.getLong("challenge_id"), true, true)
        val tabletToken = exchange(challenge)
        open("登录设备")
        app.see("测试平板")
        app.see("本机")
        // With both devices listed, the tap removes the tablet and this phone stays.
        app.tap("移除")
        // The removal takes effect later than the tap, so the test waits for the entry to
        // disappear.
        app.until("the tablet gone") { !app.shows("测试平板") }
        assertTrue(app.shows("本机"))
        // A 401 for the tablet's old token shows its session ended on the server, not just in the
        // list. Its trust is gone as well.
        assertEquals(401, backend.call("GET", "/profile", token = tabletToken).getInt("http"))
        assertFalse(backend.isTrustedDevice(phone, "tablet-1"))
    }

    @Test
    fun revokingThisDeviceLogsOut() {
        open("登录设备")
        app.see("本机")
        // Here only this phone is listed, and removing it must take the app back to the login
        // screen.
        app.tap("移除")
        app.see("手机号")
        // The stored session must be logged out too, not just the screen.
        assertFalse(app.await { LinLanAppContainer.sessionStore().currentSession() }.isLoggedIn)
    }

    @Test
    fun pendingLoginFromAnotherDeviceIsApprovedHere() {
        val challenge = loginFromTablet().getJSONObject("data")
        // A password login from a device the account has not seen waits for approval while login
        // verification is on.
        assertTrue(challenge.getBoolean("need_device_approval"))
        open("登录设备")
        app.see("待确认的登录")
        // The short code the backend gave the tablet must appear on this phone, so the two can be
        // matched.
        app.see("确认码 " + challenge.getString("challenge_short_code"))
        app.tap("允许")
        app.until("the challenge gone") { !app.shows("待确认的登录") }
        assertEquals("approved", backend.challengeStatus(challenge.getLong("challenge_id")))
        // Only once the tablet exchanges its approved challenge does it become a session, after
        // which the refreshed list shows it.
        exchange(challenge)
        app.tap("刷新设备列表")
        app.see("测试平板")
        assertTrue(backend.isTrustedDevice(phone, "tablet-1"))
    }

    /** A switch is off limits while its change is on the way: one at a time. */
    private fun toggle(title: String) {
        app.tap(title)
        app.settle()
    }

    @Test
    fun deviceProtectionTogglesAreKeptByTheServer() {
        open("设备保护")
        app.see("新设备登录验证")
        toggle("新设备登录验证")
        toggle("异地登录提醒")
        // Read back from the server, so the switches must persist there, not only locally.
        val off = app.await { LinLanAppContainer.apiClient().securitySettings() }
        assertFalse(off.getBoolean("login_verification"))
        assertFalse(off.getBoolean("remote_login_alert"))
        // Without login verification a new device gets straight in.
        assertTrue(loginFromTablet().getJSONObject("data").has("token"))
        toggle("新设备登录验证")
        toggle("异地登录提醒")
        val on = app.await { LinLanAppContainer.apiClient().securitySettings() }
        assertTrue(on.getBoolean("login_verification") && on.getBoolean("remote_login_alert"))
        // A second device ID is used so the check does not depend on what the backend remembers of
        // tablet-1, which got in while verification was off.
        assertTrue(loginFromTablet("tablet-2").getJSONObject("data").getBoolean("need_device_approval"))
    }

    @Test
    fun feedbackIsSent() {
        open("帮助与反馈")
        app.tap("功能建议")
        app.type("描述问题或建议", "希望支持深色模式")
        app.tap("提交")
        app.see("反馈已提交，感谢你的意见")
        // The newest report is the feedback: its description carries the chosen category in
        // brackets before the text, and the account as its reporter.
        val report = backend.reports().last()
        assertEquals("app_feedback", report.getString("target_type"))
        assertEquals("[功能建议] 希望支持深色模式", report.getString("description"))
        assertEquals(userId, report.getString("reporter_id"))
    }

    @Test
    fun antiFraudNoticeIsRead() {
        backend.setAntiFraudNotice(true, "不要向陌生人透露验证码。", 7)
        open("防诈骗提醒")
        app.see("不要向陌生人透露验证码。")
        app.tap("我已知晓")
        // Acknowledging the notice returns to the me tab, whose logout entry then shows.
        app.see("退出登录")
    }

    @Test
    fun deletedAccountCannotLogIn() {
        open("安全与隐私")
        app.tap("注销账号")
        app.tap("确认注销")
        logInWith(PASSWORD)
        // After deletion, the old password is refused like a wrong one.
        app.see("手机号或密码错误")
        // The backend no longer maps the phone number to any account.
        assertEquals(null, backend.registeredUserId(phone))
    }
}
