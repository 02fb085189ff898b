/*
 * Drives search inside a chat, forwarding one message or several as a merged record, and contact
 * and group cards through the app's screens against a freshly reset IM cloud and backend. Each
 * test seeds messages with V2TIMStandInCloud.sendText before app.launch, so A finds them as
 * history after logging in. The tests then tap and wait for on-screen text, and one test also
 * calls LinLanImManager directly inside app.await. startServices must run first: it resets shared
 * cloud state, creates three accounts and makes B and C friends of A. stopServices stops the
 * backend so the next test starts clean.
 */
package com.altevio.gcloud.tim.push.appdev

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tencent.imsdk.v2.V2TIMStandInCloud
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.core.LinLanReliability
import standin.backend.BackendStandIn

/** Search in a chat, forwarding, merged records and cards, driven through the screens by two friends. */
@RunWith(AndroidJUnit4::class)
class ChatExtrasTest {
    @get:Rule
    val app = AppDriver()

    /**
     * Set in startServices; reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var backend: BackendStandIn
    private val phoneA = "13800000061"
    private val phoneB = "13800000062"
    /**
     * Filled in startServices with the strings backend.account returns. These are the user
     * identifiers passed to every V2TIMStandInCloud call and stay empty until setup runs.
     */
    private var a = ""
    private var b = ""
    private var c = ""

    @Before
    fun startServices() {
        // The reset comes before the accounts are created so friendships and messages from an
        // earlier test cannot leak into this one.
        V2TIMStandInCloud.reset()
        backend = startBackend()
        a = backend.account(phoneA, "阿青")
        b = backend.account(phoneB, "小林")
        c = backend.account("13800000063", "阿杰")
        // A sends each request and the friend accepts it, so both B and C are A's friends; C is
        // the forward and card target in the tests below.
        for (friend in listOf(b, c)) {
            V2TIMStandInCloud.addFriend(a, friend, "hi")
            V2TIMStandInCloud.acceptFriendApplication(friend, a)
        }
    }

    @After
    fun stopServices() {
        backend.stop()
    }

    @Test
    fun searchAWordInAChatAndJumpToTheHit() {
        V2TIMStandInCloud.sendText(b, a, "周六约跑步吗")
        // Thirty later messages push the keyword message out of view, so it can only be reached
        // through search, as the assertFalse below checks.
        repeat(30) { V2TIMStandInCloud.sendText(b, a, "第${it + 1}条") }
        app.launch()
        app.logIn(phoneA)
        app.tap("小林")
        app.see("第30条")
        assertFalse(app.shows("周六约跑步吗"))
        app.tap("搜索")
        app.step()
        // The second type targets the field by the text it now holds, extending the query from one
        // character to two.
        app.type("搜索聊天记录", "跑")
        app.type("跑", "跑步")
        // Right after typing, the hit is not shown yet because the search waits out a debounce;
        // the next see then waits for it.
        assertFalse("the keyword waits out the debounce", app.shows("周六约跑步吗"))
        app.see("周六约跑步吗")
        app.tap("周六约跑步吗")
        // The input hint shows that the chat reopened, and the old message being visible shows
        // that the list jumped to the hit.
        app.see("输入消息")
        app.see("周六约跑步吗")
    }

    @Test
    fun forwardOneMessageToAnotherFriend() {
        V2TIMStandInCloud.sendText(b, a, "今晚八点")
        app.launch()
        app.logIn(phoneA)
        app.tap("小林")
        app.see("输入消息")
        app.longPress("今晚八点")
        app.tap("转发")
        app.see("阿杰")
        app.tap("阿杰")
        app.tap("发送")
        app.see("输入消息")
        // The toast counts the chosen targets, one here.
        assertEquals("已转发到 1 个会话", ShadowToast.getTextOfLatestToast())
        app.tap("返回")
        app.see("阿杰")
        app.tap("阿杰")
        app.see("今晚八点")
    }

    @Test
    fun forwardThreeAsOneRecordToAFriendAndAGroupThenOpenIt() {
        listOf("一", "二", "三").forEach { V2TIMStandInCloud.sendText(b, a, it) }
        app.launch()
        app.logIn(phoneA)
        // The group with C as its member is created through the manager after login, so it appears
        // as a forward target next to C.
        app.await { LinLanImManager.createGroup("跑团", listOf(c)) }
        app.tap("小林")
        app.see("输入消息")
        app.longPress("一")
        app.tap("多选")
        app.tap("二")
        app.tap("三")
        app.tap("合并转发")
        app.see("阿杰")
        app.tap("阿杰")
        app.tap("跑团")
        app.tap("发送")
        app.see("输入消息")
        // Two targets, C and the group, give a count of 2.
        assertEquals("已转发到 2 个会话", ShadowToast.getTextOfLatestToast())
        app.tap("返回")
        app.see("跑团")
        app.tap("跑团")
        // The merged card previews each message as sender name, colon, text.
        app.see("小林: 一")
        app.tap("小林的聊天记录")
        app.see("三")
        // The record view lists its title and every forwarded message; 三 was awaited above and the
        // rest are checked here.
        assertTrue(app.texts().containsAll(listOf("小林的聊天记录", "一", "二")))
        app.back()
        app.see("输入消息")
        app.tap("返回")
        app.see("阿杰")
        app.tap("阿杰")
        app.see("小林的聊天记录")
    }

    @Test
    fun sendAContactCardAndOpenIt() {
        V2TIMStandInCloud.sendText(b, a, "在吗")
        app.launch()
        app.logIn(phoneA)
        app.tap("小林")
        app.see("输入消息")
        app.tap("更多")
        app.tap("名片")
        app.see("阿杰")
        app.tap("阿杰")
        app.see("[个人名片] 阿杰")
        assertEquals("名片已发送", ShadowToast.getTextOfLatestToast())
        app.tap("[个人名片] 阿杰")
        app.see("个人详情")
        app.see("阿杰")
    }

    @Test
    fun shareAGroupCardToAFriendAndOpenIt() {
        app.launch()
        app.logIn(phoneA)
        app.await { LinLanImManager.createGroup("跑团", listOf(c)) }
        app.tap("我")
        app.tap("我的群聊")
        app.tap("跑团")
        app.see("输入消息")
        app.tap("详情")
        app.see("群聊信息")
        app.tap("分享群名片")
        app.see("小林")
        app.tap("小林")
        app.see("群聊信息")
        assertEquals("群名片已发送到 小林", ShadowToast.getTextOfLatestToast())
        // Three backs leave group info, the group chat and the group list, returning to the main
        // screen.
        repeat(3) { app.back() }
        app.tap("消息")
        app.see("小林")
        app.tap("小林")
        app.see("[群名片] 跑团")
        app.tap("[群名片] 跑团")
        app.see("群聊信息")
        app.see("跑团")
    }

    /** The forward cap, the record's order, how deep records nest, and search paging. */
    @Test
    fun forwardCapMergedOrderNestingDepthAndSearchPaging() {
        V2TIMStandInCloud.sendText(b, a, "早")
        // More than a second between the two sends gives them distinct timestamps, so the order
        // inside the merged record can be checked.
        Thread.sleep(1_100)
        V2TIMStandInCloud.sendText(b, a, "晚")
        // With the cap at 50, as the asserts below use, B's chat holds 52 messages, 50 of which
        // contain 跑.
        repeat(LinLanReliability.MAX_FORWARD_MESSAGES) { V2TIMStandInCloud.sendText(b, a, "跑$it") }
        app.launch()
        app.logIn(phoneA)
        app.await {
            val history = LinLanImManager.fetchHistory("c2c_$b", 60, null)
            // 51 messages is one over the cap, so the call must throw with the cap message.
            val tooMany = runCatching { LinLanImManager.forwardMessagesOneByOne(history.takeLast(51), c, null) }
            assertEquals("最多转发 50 条消息", tooMany.exceptionOrNull()?.message)
            // History is oldest first, so take(2) yields 早 and 晚; they are passed newest first,
            // yet the record lists 早 then 晚, which shows the merge orders them by time.
            LinLanImManager.forwardMessagesMerged(history.take(2).reversed(), "记录", c, null)
            var record = LinLanImManager.fetchHistory("c2c_$c", 1, null).last()
            assertEquals(listOf("早", "晚"), LinLanImManager.downloadMergerMessage(record).map { it.textElem?.text })
            assertEquals(listOf("小林: 早", "小林: 晚"), LinLanImManager.parseMergerCard(record).abstracts)
            // Each pass wraps the current record in a new one titled 第2层 through 第101层, first
            // checking that the depth is still within the limit. After 100 wraps around the first
            // record there are 101 layers, and the card reports them as over the limit.
            repeat(100) {
                assertFalse(LinLanImManager.parseMergerCard(record).layersOverLimit)
                LinLanImManager.forwardMessagesMerged(listOf(record), "第${it + 2}层", c, null)
                record = LinLanImManager.fetchHistory("c2c_$c", 1, null).last()
            }
            assertTrue(LinLanImManager.parseMergerCard(record).layersOverLimit)
            // The cloud search starts with an empty cursor at page 0; the second call passes the
            // returned cursor and source flag to continue the same result set.
            val first = LinLanImManager.searchMessages("c2c_$b", "跑", "", 0, true)
            val second = LinLanImManager.searchMessages("c2c_$b", "跑", first.nextCursor, 1, first.fromCloud)
            assertEquals(20 to true, first.messages.size to first.hasMore)
            assertEquals(20 to true, second.messages.size to second.hasMore)
            assertTrue(first.messages.none { m -> second.messages.any { it.msgID == m.msgID } })
            // A local search jumps straight to page index 2: 50 hits at 20 per page leave 10 on
            // the third page and nothing more.
            val local = LinLanImManager.searchMessages("c2c_$b", "跑", "", 2, false)
            assertEquals(10 to false, local.messages.size to local.hasMore)
        }
        app.see("阿杰")
        app.tap("阿杰")
        app.see("第101层")
        app.tap("第101层")
        // Opening the outermost record shows the too-deep notice instead of its content.
        app.see("聊天记录层数过多，无法查看")
    }
}
