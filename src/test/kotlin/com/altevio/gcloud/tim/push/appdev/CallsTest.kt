package com.altevio.gcloud.tim.push.appdev

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcCallActivity
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcCallManager
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcCallMediaType
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcCallStatus
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcSignalingAction
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcSignalingPayload
import com.tencent.imsdk.v2.V2TIMSignalingListener
import com.tencent.imsdk.v2.V2TIMStandInCloud
import com.tencent.trtc.TRTCRoomRegistry
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStandIn
import java.time.Duration

/** One-to-one calls: A in the app, B acting through the IM and TRTC stand-ins. */
@RunWith(AndroidJUnit4::class)
class CallsTest {
    @get:Rule
    val app = AppDriver()

    private lateinit var backend: BackendStandIn
    private var screen: ActivityController<LinLanRtcCallActivity>? = null
    private lateinit var a: String
    private lateinit var b: String
    /** What B's devices hear: "accepted:<data>", "rejected:<data>", "cancelled:<data>", "timeout". */
    private val bHears = mutableListOf<String>()

    @Before
    fun setUp() {
        V2TIMStandInCloud.reset()
        TRTCRoomRegistry.reset()
        runBlocking { LinLanAppContainer.sessionStore().clearSession() }
        backend = startBackend()
        a = backend.createAccount("13800000011", "阿青", PASSWORD, null)
        b = backend.createAccount("13800000022", "小林", PASSWORD, null)
        V2TIMStandInCloud.setProfile(a, "阿青", null)
        V2TIMStandInCloud.setProfile(b, "小林", null)
        assertEquals(30539, V2TIMStandInCloud.addFriend(a, b, "hi"))
        V2TIMStandInCloud.acceptFriendApplication(b, a)
        V2TIMStandInCloud.addSignalingListener(b, object : V2TIMSignalingListener() {
            override fun onInviteeAccepted(inviteID: String?, invitee: String?, data: String?) { bHears += "accepted:$data" }
            override fun onInviteeRejected(inviteID: String?, invitee: String?, data: String?) { bHears += "rejected:$data" }
            override fun onInvitationCancelled(inviteID: String?, inviter: String?, data: String?) { bHears += "cancelled:$data" }
            override fun onInvitationTimeout(inviteID: String?, inviteeList: MutableList<String>?) { bHears += "timeout" }
        })
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        app.launch()
        app.logIn("13800000011")
    }

    @After
    fun tearDown() {
        if (LinLanRtcCallManager.status.value != LinLanRtcCallStatus.NONE) LinLanRtcCallManager.hangup()
        screen?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        backend.stop()
    }

    /** From contacts, B's detail, then the voice or video call icon. */
    private fun callB(icon: String) {
        app.tap("通讯录")
        app.see("小林")
        app.longPress("小林")
        app.see("个人详情")
        app.tapDescribed(icon)
        app.tap("授权")
        openCallScreen()
    }

    /** The call screen the manager started, brought up as the system would. */
    private fun openCallScreen(): LinLanRtcCallActivity {
        app.waitUntil("the call screen to start") {
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).peekNextStartedActivity() != null
        }
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(LinLanRtcCallActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(LinLanRtcCallActivity::class.java, intent).setup().also { screen = it }.get()
    }

    private val call get() = screen!!.get()
    private fun label(id: Int) = call.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = call.findViewById<View>(id).isShown
    private fun press(id: Int) {
        call.findViewById<View>(id).performClick()
        app.step()
    }

    private fun room() = TRTCRoomRegistry.roomsOf(a).single()
    private fun bInvite() = V2TIMStandInCloud.pendingInvitations(b).single()
    private fun payload(action: LinLanRtcSignalingAction, media: LinLanRtcCallMediaType, roomId: String = "") =
        LinLanRtcSignalingPayload(action, media, roomId, peerName = "小林").toJson()

    private fun ended(toast: String) {
        app.waitUntil("the call to end with $toast") { LinLanRtcCallManager.status.value == LinLanRtcCallStatus.NONE }
        assertTrue(call.isFinishing)
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aCallsBByVoiceBAcceptsThenAMutesTurnsTheSpeakerOnAndHangsUp() {
        callB("语音通话")
        assertEquals("小林", label(R.id.nameLabel))
        assertEquals("正在等待对方接听…", label(R.id.statusLabel))
        assertTrue(shown(R.id.cancelButton))
        V2TIMStandInCloud.accept(b, bInvite(), null)
        app.waitUntil("A in the room") { TRTCRoomRegistry.roomsOf(a).isNotEmpty() }
        TRTCRoomRegistry.enterAs(room(), b, true, false, null)
        app.step()
        assertEquals(listOf(a, b), TRTCRoomRegistry.members(room()))
        assertTrue(shown(R.id.hangupButton) && shown(R.id.micButton) && !shown(R.id.cameraOffButton))
        assertTrue(TRTCRoomRegistry.hasAudio(room(), a))
        press(R.id.micButton)
        assertFalse(TRTCRoomRegistry.hasAudio(room(), a))
        assertFalse(call.findViewById<View>(R.id.speakerButton).isSelected)
        press(R.id.speakerButton)
        assertTrue(call.findViewById<View>(R.id.speakerButton).isSelected)
        val roomId = room()
        press(R.id.hangupButton)
        ended("通话已结束")
        assertEquals(listOf(b), TRTCRoomRegistry.members(roomId))
        app.back()
        app.tap("消息")
        app.until("the call record in the conversation list") { app.texts().any { it.startsWith("通话时长 00:0") } }
    }
}

/** Taps the icon described as [description] in the app's window. */
@OptIn(InternalComposeUiApi::class)
fun AppDriver.tapDescribed(description: String) {
    val roots = mutableListOf<ViewRootForTest>()
    fun find(view: View) {
        if (view is ViewRootForTest) roots += view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))
    }
    find(activity.window.decorView)
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
    val node = roots.flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        .first { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
    generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }
        .config[SemanticsActions.OnClick].action!!.invoke()
    step()
}
