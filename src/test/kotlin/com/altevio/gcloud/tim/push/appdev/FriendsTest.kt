/*
 * Covers the main screen's message, contacts and me tabs, and the friend jobs through the app's
 * screens. These include requests, remarks, pinning, muting, deleting, blocking, reporting and
 * each add-friend result. Setup only resets the cloud and starts the backend. Each test then
 * creates the accounts it needs and seeds friendships, blocks or messages through
 * V2TIMStandInCloud before launching. The helpers press back until the contacts tab shows before
 * they search by phone or log out, so they work from any screen.
 */
package com.altevio.gcloud.tim.push.appdev

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tencent.imsdk.v2.V2TIMStandInCloud
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.BackendStandIn

/** The main screen and the friends jobs, driven through the app's screens with two or three accounts. */
@RunWith(AndroidJUnit4::class)
class FriendsTest {
    @get:Rule
    val app = AppDriver()

    private lateinit var backend: BackendStandIn
    private val phoneA = "13800000011"
    private val phoneB = "13800000022"
    private val phoneC = "13800000033"

    @Before
    fun startServices() {
        V2TIMStandInCloud.reset()
        backend = startBackend()
    }

    @After
    fun stopServices() {
        backend.stop()
    }

    /** A and B are friends; A logs in and opens B's detail from the contacts. */
    private fun openFriendDetail(): Pair<String, String> {
        val a = backend.account(phoneA, "阿青")
        val b = backend.account(phoneB, "小林")
        friends(a, b)
        app.launch()
        app.logIn(phoneA)
        app.tap("通讯录")
        app.see("小林")
        app.longPress("小林")
        app.see("个人详情")
        return a to b
    }

    private fun friends(a: String, b: String) {
        // 30539 is the result for a request that waits on B; B's acceptance then completes the
        // friendship.
        assertEquals(30539, V2TIMStandInCloud.addFriend(a, b, "hi"))
        V2TIMStandInCloud.acceptFriendApplication(b, a)
    }

    @Test
    fun mainScreenShowsConversationsContactsAndMeMenu() {
        val a = backend.account(phoneA, "阿青")
        val b = backend.account(phoneB, "小林")
        friends(a, b)
        V2TIMStandInCloud.sendText(b, a, "在吗")
        app.launch()
        app.logIn(phoneA)
        app.see("在吗")
        // One unread message makes exactly two texts read 1; after the second message, two texts
        // read 2.
        assertEquals(2, app.texts().count { it == "1" })
        V2TIMStandInCloud.sendText(b, a, "回个话")
        app.see("回个话")
        assertEquals(2, app.texts().count { it == "2" })
        app.tap("通讯录")
        app.see("新的朋友")
        assertTrue(app.shows("小林"))
        app.tap("消息")
        app.see("回个话")
        app.longPress("小林")
        app.tap("删除")
        app.see("删除会话")
        app.tap("删除")
        app.see("暂无会话")
        // Deleting the conversation also removes its unread count.
        assertFalse(app.windowTexts().contains("2"))
        app.tap("我")
        app.see("退出登录")
        assertTrue(app.texts().containsAll(listOf("阿青", "个人资料", "我的群聊", "黑名单", "安全与隐私", "隐私政策")))
    }

    @Test
    fun aFindsBAndSendsARequestThenBAcceptsIt() {
        val a = backend.account(phoneA, "阿青")
        backend.account(phoneB, "小林")
        app.launch()
        app.logIn(phoneA)
        app.tap("通讯录")
        app.tap("添加好友")
        app.see("添加朋友")
        app.type("搜索", phoneB)
        app.tap("搜索")
        app.see("小林")
        app.tap("小林")
        app.see("个人详情")
        app.tap("添加好友")
        app.see("已发送好友申请，等待对方验证")
        app.logOutFromAnywhere()

        app.logIn(phoneB)
        app.tap("通讯录")
        app.see("新的朋友")
        // The 新的朋友 entry shows one pending request.
        app.see("1")
        app.tap("新的朋友")
        // The request lists A by identifier, not by display name.
        app.see(a)
        app.tap("同意")
        app.see("暂无新的加好友申请")
        app.back()
        app.see("阿青")
        app.logOut()

        app.logIn(phoneA)
        app.tap("通讯录")
        app.see("小林")
    }

    @Test
    fun friendDetailSetsRemarkPinsMutesAndDeletesTheFriendWithTheConversation() {
        val a = backend.account(phoneA, "阿青")
        val b = backend.account(phoneB, "小林")
        friends(a, b)
        V2TIMStandInCloud.sendText(b, a, "在吗")
        app.launch()
        app.logIn(phoneA)
        app.see("在吗")
        app.tap("通讯录")
        app.see("小林")
        app.longPress("小林")
        app.see("个人详情")
        app.tap("设置备注")
        app.see("备注名")
        app.type("备注名", "林同学")
        app.tap("保存")
        app.see("备注已更新")
        // The remark replaces the display name, first in the detail and later in the conversation
        // list.
        app.see("林同学")
        app.tap("置顶聊天")
        app.see("已置顶")
        app.tap("消息免打扰")
        app.see("已开启免打扰")
        app.back()
        app.tap("消息")
        app.see("林同学")
        assertTrue(app.windowTexts().containsAll(listOf("林同学", "在吗")))

        app.tap("通讯录")
        app.see("林同学")
        app.longPress("林同学")
        app.see("删除好友")
        app.tap("删除好友")
        app.see("删除")
        // Deleting the friend also removes the conversation, so the message list ends up empty.
        app.tap("删除")
        app.see("新的朋友")
        assertFalse(app.shows("林同学"))
        app.tap("消息")
        app.see("暂无会话")
        assertFalse(app.windowTexts().contains("在吗"))
    }

    @Test
    fun blockedFriendIsListedInTheBlacklistUntilUnblocked() {
        val (a, b) = openFriendDetail()
        app.tap("拉黑")
        app.see("拉黑后将无法收到对方消息，是否继续？")
        app.tap("拉黑")
        app.until("the dialog to close") { !app.shows("拉黑后将无法收到对方消息，是否继续？") }
        // Once A has blocked B, a send from B to A fails.
        assertTrue(runCatching { V2TIMStandInCloud.sendText(b, a, "hello") }.isFailure)
        app.back()
        app.tap("我")
        app.see("黑名单")
        app.tap("黑名单")
        app.see(b)
        app.tap("解除")
        app.see("暂无黑名单")
        // After unblocking, the same send must succeed; a throw here fails the test.
        V2TIMStandInCloud.sendText(b, a, "hello")
    }

    @Test
    fun reportFromFriendDetailReachesTheBackend() {
        val (a, b) = openFriendDetail()
        app.tap("举报")
        app.see("举报对象：小林")
        // Before a reason is picked, tapping submit returns false.
        assertFalse("no reason chosen yet", app.tap("提交举报"))
        app.tap("垃圾广告")
        app.type("补充说明（选填）", "发广告")
        app.tap("提交举报")
        app.see("个人详情")
        // Exactly one report must reach the backend, carrying the target, type user, name,
        // category, description and reporter.
        val report = backend.reports().single()
        assertEquals(listOf(b, "user", "小林", "垃圾广告", "发广告", a),
            listOf("target_id", "target_type", "target_name", "category", "description", "reporter_id").map { report.getString(it) })
    }

    @Test
    fun addFriendOutcomesFollowTheResultCodes() {
        val a = backend.account(phoneA, "阿青")
        val b = backend.account(phoneB, "小林")
        val c = backend.account(phoneC, "小周")
        V2TIMStandInCloud.setProfile(c, null, V2TIMUserFullInfo.V2TIM_FRIEND_ALLOW_ANY)
        app.launch()
        app.logIn(phoneA)
        // 0: 小周 lets anyone add them, so they are friends at once.
        app.openDetailFromSearch(phoneC, "小周")
        app.tap("添加好友")
        app.see("已添加为好友")
        app.see("发消息")
        app.back()
        // 30539: 小林 has to agree first.
        app.openDetailFromSearch(phoneB, "小林")
        app.tap("添加好友")
        app.see("已发送好友申请，等待对方验证")
        // 30515: 小林 agreed elsewhere while this screen still offered to add them.
        V2TIMStandInCloud.acceptFriendApplication(b, a)
        app.tap("添加好友")
        app.see("你们已经是好友")
        app.see("发消息")
    }

    @Test
    fun aBlockedUserCannotBeAdded() {
        val a = backend.account(phoneA, "阿青")
        val b = backend.account(phoneB, "小林")
        backend.account(phoneC, "小周")
        // B blocks A before A searches for B.
        V2TIMStandInCloud.addToBlackList(b, a)
        app.launch()
        app.logIn(phoneA)
        app.openDetailFromSearch(phoneB, "小林")
        app.tap("添加好友")
        app.see("对方已将你拉黑，无法添加好友")
        app.back()
        app.openDetailFromSearch(phoneC, "小周")
        app.tap("拉黑")
        // The first tap opens the block dialog and the second confirms it.
        app.tap("拉黑")
        app.until("the dialog to close") { !app.shows("拉黑后将无法收到对方消息，是否继续？") }
        app.tap("添加好友")
        app.see("对方在你的黑名单中，请先移出黑名单")
        // After the refusal, the add button is still offered.
        assertTrue(app.shows("添加好友"))
    }

    @Test
    fun pinnedConversationsComeFirstThenTheNewest() {
        val a = backend.account(phoneA, "阿青")
        val b = backend.account(phoneB, "小林")
        val c = backend.account(phoneC, "小周")
        V2TIMStandInCloud.sendText(b, a, "早")
        // C's message is newer, so C's row starts above B's before any pin.
        V2TIMStandInCloud.sendText(c, a, "晚")
        app.launch()
        app.logIn(phoneA)
        app.see("晚")
        // Returns the positions of the two names in the window's texts; a smaller index comes
        // first in the list.
        fun order() = app.windowTexts().let { it.indexOf("小林") to it.indexOf("小周") }
        assertTrue(order().let { (lin, zhou) -> zhou < lin })
        app.longPress("小林")
        app.tap("置顶")
        app.until("小林 on top") { order().let { (lin, zhou) -> lin < zhou } }
        V2TIMStandInCloud.sendText(c, a, "又一条")
        app.see("又一条")
        // A newer message from C does not move C above the pinned row.
        assertTrue(order().let { (lin, zhou) -> lin < zhou })
        app.longPress("小林")
        app.tap("取消置顶")
        app.until("小周 on top again") { order().let { (lin, zhou) -> zhou < lin } }
    }

    private fun AppDriver.openDetailFromSearch(phone: String, name: String) {
        // Pressing back until the contacts tab shows returns to the main screen, so the search
        // works from any screen.
        while (!shows("通讯录")) back()
        tap("通讯录")
        tap("添加好友")
        see("添加朋友")
        type("搜索", phone)
        tap("搜索")
        see(name)
        tap(name)
        see("个人详情")
    }

    /** Back to the main screen, then out. */
    private fun AppDriver.logOutFromAnywhere() {
        while (!shows("通讯录")) back()
        logOut()
    }
}
