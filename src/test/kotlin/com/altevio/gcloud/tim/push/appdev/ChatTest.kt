/*
 * Drives one-to-one chat through the app's screens, with two friends taking turns on the same
 * device by logging out and back in. It covers text, emoji, quotes, revoking, copying, pinning,
 * image, video, file and voice messages, and paging back through history. Setup resets the cloud,
 * starts the backend, creates A and B and makes them friends. Every UI test logs in through the
 * local logIn helper, which also verifies the account's real name. Other tests call
 * LinLanImManager, MessageQuoteCodec and applyMentionSelection directly to check rules the screens
 * rely on. Two private AppDriver extensions at the end tap a node by its content description and
 * scroll the message list to the top.
 */
package com.altevio.gcloud.tim.push.appdev

import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMStandInCloud
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import androidx.compose.runtime.mutableStateOf
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.im.LinLanVoiceMessagePlayer
import com.altevio.gcloud.tim.push.appdev.im.MessageQuote
import com.altevio.gcloud.tim.push.appdev.im.MessageQuoteCodec
import com.altevio.gcloud.tim.push.appdev.ui.main.MentionMember
import com.altevio.gcloud.tim.push.appdev.ui.main.applyMentionSelection
import com.tencent.imsdk.v2.V2TIMMessage
import java.io.File
import standin.backend.BackendStandIn

/** The chat jobs, driven through the app's screens by two friends (A and B) taking turns on the device. */
@RunWith(AndroidJUnit4::class)
class ChatTest {
    @get:Rule
    val app = AppDriver()

    private lateinit var backend: BackendStandIn
    private val phoneA = "13800000051"
    private val phoneB = "13800000052"
    private var a = ""
    private var b = ""

    @Before
    fun startServices() {
        V2TIMStandInCloud.reset()
        backend = startBackend()
        a = backend.account(phoneA, "阿青")
        b = backend.account(phoneB, "小林")
        // The add must return 30539, the result that waits for the other side to agree, before B
        // accepts it.
        assertEquals(30539, V2TIMStandInCloud.addFriend(a, b, "hi"))
        V2TIMStandInCloud.acceptFriendApplication(b, a)
    }

    @After
    fun stopServices() {
        backend.stop()
    }


    /** From the main screen: the contacts tab, the friend's detail, "发消息". */
    private fun openChatWith(name: String) {
        // Reaches the chat through the friend's detail rather than a conversation row, so it works
        // before any conversation exists.
        app.tap("通讯录")
        app.see(name)
        app.longPress(name)
        app.see("个人详情")
        app.tap("发消息")
        app.see("输入消息")
    }

    private fun send(text: String) {
        app.type("输入消息", text)
        app.tap("发送")
        app.see(text)
    }

    /** Logs in, then verifies the account's real name, as the chat's banner asks every account to. */
    private fun logIn(phone: String) {
        app.logIn(phone)
        app.await {
            val api = LinLanAppContainer.apiClient()
            // Verification runs only while the status is unverified, so logging in again does not
            // submit it twice; the name follows the phone number.
            if (!api.realnameStatus().optBoolean("verified")) api.verifyRealname(if (phone == phoneA) "阿青" else "小林", "11010519491231002X")
        }
    }

    private fun switchTo(phone: String) {
        // Pressing back until the contacts tab shows returns to the main screen, where logOut is
        // run.
        while (!app.shows("通讯录")) app.back()
        app.logOut()
        logIn(phone)
    }

    @Test
    fun friendsExchangeTextEmojiAndAQuoteThenRevokeCopyAndPin() {
        app.launch()
        logIn(phoneA)
        openChatWith("小林")
        send("你好")
        app.tap("表情")
        app.tapDescribed("[TUIEmoji_Smile]")
        app.tap("发送")
        app.see("😊")
        // Selected text typed over with fewer characters keeps what was typed.
        app.type("输入消息", "发送错误")
        app.type("发送错误", "发错了")
        app.tap("发送")
        app.see("发错了")
        app.longPress("发错了")
        app.tap("撤回")
        app.see("你撤回了一条消息")
        assertFalse(app.shows("发错了"))
        switchTo(phoneB)
        // In B's conversation list, the revoke notice names A in quotes instead of 你.
        app.see("你撤回了一条消息".replace("你", "\"阿青\""))
        app.tap("阿青")
        app.see("\"阿青\"撤回了一条消息")
        assertTrue(app.windowTexts().containsAll(listOf("你好", "😊")))
        // Opening the chat as B marks A's messages as read, so no 未读 label remains.
        assertTrue("A's messages are read", app.windowTexts().none { it == "未读" })
        app.longPress("你好")
        app.tap("引用")
        app.see("取消引用")
        send("在的")
        assertTrue(app.shows("阿青: 你好"))
        app.longPress("在的")
        app.tap("复制")
        val clip = app.activity.getSystemService(android.content.ClipboardManager::class.java).primaryClip
        // Copy puts the message text on the system clipboard as its first item.
        assertEquals("在的", clip?.getItemAt(0)?.text?.toString())
        app.longPress("你好")
        app.tap("置顶")
        app.see("置顶：阿青: 你好")
        // Twenty-five messages from A push the pinned message off screen; tapping the pinned
        // banner then brings it back into view.
        repeat(25) { V2TIMStandInCloud.sendText(a, b, "消息$it") }
        app.see("消息24")
        app.until("the first message to scroll away") { !app.windowTexts().contains("你好") }
        app.tap("置顶：阿青: 你好")
        app.see("你好")

        switchTo(phoneA)
        app.tap("小林")
        app.see("消息24")
        // Back as A, the 已读 label shows that B read A's messages.
        assertTrue(app.windowTexts().contains("已读"))
        // Two scrolls to the top load older pages until B's reply and its quote line are visible.
        repeat(2) { app.scrollChatToTop() }
        app.see("在的")
        assertTrue(app.windowTexts().contains("阿青: 你好"))
    }

    /** A file the pickers hand over. */
    private fun pickable(name: String, bytes: ByteArray): File = File(app.activity.filesDir, name).apply { writeBytes(bytes) }

    /** Opens the more panel's [button], accepts the rationale, and answers the system picker with [file]. */
    private fun pick(button: String, file: File) {
        // Opens the more panel only when the button is not already on screen, as on later picks.
        if (!app.shows(button)) app.tap("更多")
        app.tap(button)
        app.see("授权")
        app.tap("授权")
        app.answerPicker(file)
    }

    @Test
    @Config(shadows = [PickedVideoFrames::class, RecordingMediaRecorder::class])
    fun friendsExchangeAnImageAVideoAFileAndAVoiceMessage() {
        // RECORD_AUDIO is granted up front, but the in-app rationale still has to be accepted with
        // 授权.
        shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO)
        useDeviceMedia()
        app.launch()
        logIn(phoneA)
        openChatWith("小林")
        val report = "季度报告".toByteArray()
        // The image is 64 bytes counting up from zero, and the video is 128 zero bytes.
        pick("图片", pickable("photo.png", ByteArray(64) { it.toByte() }))
        app.see("[图片]")
        pick("视频", pickable("clip.mp4", ByteArray(128)))
        app.see("[视频] 1秒")
        pick("文件", pickable("report.pdf", report))
        app.see("[文件] report.pdf")
        app.tap("语音")
        app.tap("授权")
        // A 1.3-second hold sends a voice message labelled 1 second. The cancelled hold and the
        // 0.4-second hold send nothing, and the short hold raises a toast, so exactly one voice
        // row remains.
        app.talk(1.3)
        app.see("[语音] 1\"")
        app.talk(1.3, cancel = true)
        app.talk(0.4)
        assertEquals("说话时间太短", ShadowToast.getTextOfLatestToast())
        app.settle()
        assertEquals("a voice message slid off or too short is not sent", 1, app.windowTexts().count { it.startsWith("[语音]") })

        switchTo(phoneB)
        app.see("[语音]")
        app.tap("阿青")
        app.see("[图片]")
        app.tap("[图片]")
        app.see("图片预览")
        app.tap("关闭")
        app.tap("[视频] 1秒")
        app.see("视频播放")
        app.tap("关闭")
        app.tap("[文件] report.pdf")
        val started = shadowOf(app.activity)
        // Opening the file starts a chooser intent. Once it does, the copy saved under
        // cache/im_files must match the sent bytes.
        app.until("the file to open") { started.peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val opened = File(app.activity.cacheDir, "im_files").listFiles().orEmpty().single { it.name.endsWith("report.pdf") }
        assertTrue(opened.readBytes().contentEquals(report))
        app.tap("[语音] 1\"")
        // Playback has started once the player reports a current message id.
        app.until("the voice message to play") { LinLanVoiceMessagePlayer.currentMsgId != null }
    }

    @Test
    fun revokeFollowsTimeAndRoleRules() {
        app.launch()
        logIn(phoneA)
        val own = app.await { LinLanImManager.sendTextMessage("hi", b, null) }
        val now = own.timestamp
        // Both roles are 0 for a one-to-one message. Revoking is allowed 120 seconds after the
        // timestamp and refused at 121, so timestamps here are in seconds.
        assertTrue(LinLanImManager.canRevokeMessage(own, 0, 0, now + 120))
        assertFalse("two minutes have passed", LinLanImManager.canRevokeMessage(own, 0, 0, now + 121))
        val groupId = app.await { LinLanImManager.createGroup("跑团", listOf(b)) }
        val inGroup = app.await { LinLanImManager.sendTextMessage("集合", null, groupId) }
        // An hour later, well past the two-minute window, only role rules can allow revoking.
        val later = inGroup.timestamp + 3_600
        // The second role argument is the revoker's and the third is the sender's: owner over
        // member passes, admin over admin fails, and member over member fails late.
        assertTrue("the owner revokes a member's message any time", LinLanImManager.canRevokeMessage(inGroup, V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER, V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER, later))
        assertTrue("an admin revokes a member's message", LinLanImManager.canRevokeMessage(inGroup, V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN, V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER, later))
        assertFalse("an admin can't revoke another admin's", LinLanImManager.canRevokeMessage(inGroup, V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN, V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN, later))
        assertFalse("a member can't revoke late", LinLanImManager.canRevokeMessage(inGroup, V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER, V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER, later))
    }

    @Test
    fun quoteCodecRoundTripsAndMentionPickingFillsTheInput() {
        val raw = MessageQuoteCodec.encode("m1", "小林", "在的", V2TIMMessage.V2TIM_ELEM_TYPE_TEXT, 7, 100)
        // A decoded quote's display line is sender, colon, text. An image quote with no sender or
        // text shows 图片, while an empty id or non-JSON input decodes to null.
        assertEquals(MessageQuote("m1", "小林: 在的"), MessageQuoteCodec.decode(raw))
        assertEquals("[图片]", MessageQuoteCodec.decode(MessageQuoteCodec.encode("m2", "", "", V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE))?.displayLine)
        assertEquals(null, MessageQuoteCodec.decode(MessageQuoteCodec.encode("", "小林", "x", V2TIMMessage.V2TIM_ELEM_TYPE_TEXT)))
        assertEquals(null, MessageQuoteCodec.decode("not json"))

        val input = mutableStateOf("大家好 @")
        val names = mutableStateOf(mapOf("阿青" to "u1"))
        val dismissed = mutableStateOf(false)
        // Selecting a member appends the name and a space after the trailing @, adds the
        // name-to-id pair to the map and sets dismissed.
        applyMentionSelection(input, names, dismissed, MentionMember("u2", "小林", false))
        assertEquals("大家好 @小林 ", input.value)
        assertEquals(mapOf("阿青" to "u1", "小林" to "u2"), names.value)
        assertTrue(dismissed.value)
    }

    @Test
    fun historyPagesBackToTheFirstMessageAndStops() {
        // Of 45 messages, the first screen shows 第45条 but not 第25条, and three scrolls to the top
        // reach the end marker.
        repeat(45) { V2TIMStandInCloud.sendText(b, a, "第${it + 1}条") }
        app.launch()
        logIn(phoneA)
        app.tap("小林")
        app.see("第45条")
        assertFalse(app.shows("第25条"))
        repeat(3) { app.scrollChatToTop() }
        app.see("没有更多消息了")
        val shown = app.windowTexts()
        // The first numbered text after the marker must be 第1条, so the marker sits directly above
        // the oldest message.
        assertEquals("第1条", shown.drop(shown.indexOf("没有更多消息了")).first { it.startsWith("第") })
    }
}

/** Taps what an image or icon describes as [description] in the activity's window. */
@OptIn(androidx.compose.ui.InternalComposeUiApi::class)
private fun AppDriver.tapDescribed(description: String) {
    // Waits until some node's description contains the text, then takes the first match; the error
    // lists all descriptions and texts on screen.
    until("$description on screen") { activityNodes().any { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
    val node = activityNodes().firstOrNull { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        ?: error("nothing described as $description: ${activityNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.ContentDescription) }} ${texts()}")
    // The matched node may not be clickable itself, so the walk goes up its parents to the nearest
    // one with OnClick and invokes it.
    generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
    step()
}

/** Scrolls the message list to its first row, as a finger flinging it down would. */
private fun AppDriver.scrollChatToTop() {
    // The message list is taken to be the last node in the tree that supports ScrollToIndex;
    // settle then lets the loading of older pages finish.
    val list = activityNodes().last { SemanticsActions.ScrollToIndex in it.config }
    list.config[SemanticsActions.ScrollToIndex].action!!.invoke(0)
    settle()
}
