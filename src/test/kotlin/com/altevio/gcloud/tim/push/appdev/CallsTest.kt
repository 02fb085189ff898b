/*
 * Runs one-to-one voice and video calls with account A logged into the app and account B driven
 * directly through V2TIMStandInCloud for signaling and TRTCRoomRegistry for rooms. setUp resets
 * both registries, registers the two accounts, makes them friends, records what B's signaling
 * listener hears, grants microphone and camera, and logs A in. The call manager only asks for its
 * call screen to be started, so openCallScreen takes the recorded intent and builds that activity
 * by hand; the helpers then read its views by id and check the manager's status, ringing and
 * toasts after each step.
 */
package com.altevio.gcloud.tim.push.appdev

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcCallActivity
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcCallManager
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcCallMediaType
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcCallStatus
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcRingtonePlayer
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcSignalingAction
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcSignalingPayload
import com.tencent.imsdk.v2.V2TIMSignalingListener
import com.tencent.imsdk.v2.V2TIMStandInCloud
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCRoomRegistry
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStandIn
import java.time.Duration

/** One-to-one calls: A in the app, B acting through the IM and TRTC stand-ins. */
@RunWith(AndroidJUnit4::class)
class CallsTest {
    @get:Rule
    val app = AppDriver()

    private lateinit var backend: BackendStandIn
    /**
     * Null until a call screen has been built; each rebuild replaces it, and tearDown destroys
     * whichever one is still alive.
     */
    private var screen: ActivityController<LinLanRtcCallActivity>? = null
    private lateinit var a: String
    private lateinit var b: String
    /** What B's devices hear: "accepted:<data>", "rejected:<data>", "cancelled:<data>", "timeout". */
    private val bHears = mutableListOf<String>()

    @Before
    fun setUp() {
        // Both registries are reached statically, so they are reset so that no rooms, friends or
        // invitations from an earlier test remain.
        V2TIMStandInCloud.reset()
        TRTCRoomRegistry.reset()
        backend = startBackend()
        a = backend.account("13800000011", "阿青")
        b = backend.account("13800000022", "小林")
        // The return code of addFriend is asserted so setup stops here if the request did not go
        // as expected; B then accepts A.
        assertEquals(30539, V2TIMStandInCloud.addFriend(a, b, "hi"))
        V2TIMStandInCloud.acceptFriendApplication(b, a)
        // Each callback appends a tagged string to bHears, which tests compare after A accepts,
        // cancels or lets a call time out.
        V2TIMStandInCloud.addSignalingListener(b, object : V2TIMSignalingListener() {
            override fun onInviteeAccepted(inviteID: String?, invitee: String?, data: String?) { bHears += "accepted:$data" }
            override fun onInviteeRejected(inviteID: String?, invitee: String?, data: String?) { bHears += "rejected:$data" }
            override fun onInvitationCancelled(inviteID: String?, inviter: String?, data: String?) { bHears += "cancelled:$data" }
            override fun onInvitationTimeout(inviteID: String?, inviteeList: MutableList<String>?) { bHears += "timeout" }
        })
        // Granted before launch; one test later denies RECORD_AUDIO to take the refusal path, then
        // grants it again.
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        app.launch()
        app.logIn("13800000011")
    }

    @After
    fun tearDown() {
        // The manager's status lives beyond the test, so a call a failed test left running is hung
        // up before the next test starts.
        if (LinLanRtcCallManager.status.value != LinLanRtcCallStatus.NONE) LinLanRtcCallManager.hangup()
        // Tests that minimise the call destroy the screen themselves, so only one still alive is
        // taken down.
        screen?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        backend.stop()
    }

    /** From contacts, B's detail, then the voice or video call icon. */
    private fun callB(icon: String) {
        app.tap("通讯录")
        app.see("小林")
        // A long press on B's contact row leads to the detail screen the next line waits for.
        app.longPress("小林")
        app.see("个人详情")
        dial(icon)
    }

    /** On B's detail: the call icon, the permission explanation, the call screen. */
    private fun dial(icon: String) {
        app.tap(icon)
        // The explanation must be confirmed before the manager starts the call.
        app.tap("授权")
        openCallScreen()
    }

    /** The call screen the manager started, brought up as the system would. */
    private fun openCallScreen(): LinLanRtcCallActivity {
        // Robolectric only records the intent the manager starts, so the test steps until one is
        // queued.
        app.waitUntil("the call screen to start") {
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).peekNextStartedActivity() != null
        }
        // nextStartedActivity removes the intent from the queue, so a later openCallScreen waits
        // for a fresh start.
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(LinLanRtcCallActivity::class.java.name, intent.component?.className)
        // setup() takes the activity through create, start and resume; the controller is kept in
        // screen for the helpers and tearDown.
        return Robolectric.buildActivity(LinLanRtcCallActivity::class.java, intent).setup().also { screen = it }.get()
    }

    private val call get() = screen!!.get()
    private fun label(id: Int) = call.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = call.findViewById<View>(id).isShown
    private fun press(id: Int) {
        call.findViewById<View>(id).performClick()
        app.step()
    }

    /**
     * Fails unless A is in exactly one room.
     */
    private fun room() = TRTCRoomRegistry.roomsOf(a).single()
    private fun bInvite() = V2TIMStandInCloud.pendingInvitations(b).single()
    /**
     * JSON signaling data as B would attach it, naming B as the peer so the call screen shows that
     * name; roomId stays empty unless an invite names one.
     */
    private fun payload(action: LinLanRtcSignalingAction, media: LinLanRtcCallMediaType, roomId: String = "") =
        LinLanRtcSignalingPayload(action, media, roomId, peerName = "小林").toJson()

    /**
     * Ringing is read from LinLanRtcRingtonePlayer's private players: either one being non-null
     * counts as sounding.
     */
    private fun ringing() = listOf("mediaPlayer", "toneGenerator").any { name ->
        LinLanRtcRingtonePlayer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(LinLanRtcRingtonePlayer) != null
    }

    /**
     * Steps until the manager is back at NONE, then requires the call screen to be finishing and
     * the latest toast to carry the given reason.
     */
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
        // B accepts; A then enters a TRTC room, read through room().
        V2TIMStandInCloud.accept(b, bInvite(), null)
        app.waitUntil("A in the room") { TRTCRoomRegistry.roomsOf(a).isNotEmpty() }
        // B joins with audio and no video, after which the in-call controls show.
        TRTCRoomRegistry.enterAs(room(), b, true, false, null)
        app.step()
        // Members are asserted in join order, A then B.
        assertEquals(listOf(a, b), TRTCRoomRegistry.members(room()))
        assertTrue(shown(R.id.hangupButton) && shown(R.id.micButton) && !shown(R.id.cameraOffButton))
        assertTrue(TRTCRoomRegistry.hasAudio(room(), a))
        // The mic button mutes A in the room, so hasAudio turns false.
        press(R.id.micButton)
        assertFalse(TRTCRoomRegistry.hasAudio(room(), a))
        assertFalse(call.findViewById<View>(R.id.speakerButton).isSelected)
        press(R.id.speakerButton)
        assertTrue(call.findViewById<View>(R.id.speakerButton).isSelected)
        val roomId = room()
        press(R.id.hangupButton)
        ended("通话已结束")
        // Hanging up takes only A out; B stays in the room.
        assertEquals(listOf(b), TRTCRoomRegistry.members(roomId))
        app.back()
        app.tap("消息")
        // The prefix "通话时长 00:0" matches any recorded duration under ten seconds, which covers
        // this short call.
        app.until("the call record in the conversation list") { app.texts().any { it.startsWith("通话时长 00:0") } }
    }

    @Test
    fun aVideoCallThatBRejectsEndsRejected() {
        callB("视频通话")
        // A video call rings while it waits for B.
        assertTrue(ringing())
        V2TIMStandInCloud.reject(b, bInvite(), payload(LinLanRtcSignalingAction.REJECT, LinLanRtcCallMediaType.VIDEO))
        ended("对方已拒绝")
        assertFalse(ringing())
    }

    @Test
    fun aCallNobodyAnswersEndsAfter45Seconds() {
        callB("视频通话")
        // The looper's clock is advanced directly: at 44 seconds the call still waits, and one
        // more second crosses the 45-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44))
        assertEquals(LinLanRtcCallStatus.WAITING, LinLanRtcCallManager.status.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ended("对方无应答")
        // B hears exactly one timeout, and no invitation is left pending for it.
        assertEquals(listOf("timeout"), bHears)
        assertTrue(V2TIMStandInCloud.pendingInvitations(b).isEmpty())
    }

    @Test
    fun aCallFromBRingsShowsTheCallScreenAndIsAccepted() {
        // B invites A with an AUDIO payload naming room "call_in" and a 45-second timeout; A's
        // manager then starts the call screen.
        V2TIMStandInCloud.invite(b, a, payload(LinLanRtcSignalingAction.INVITE, LinLanRtcCallMediaType.AUDIO, "call_in"), 45)
        openCallScreen()
        assertTrue(ringing())
        assertEquals("小林", label(R.id.nameLabel))
        assertEquals("邀请你语音通话…", label(R.id.statusLabel))
        // An incoming call shows accept and reject but no cancel.
        assertTrue(shown(R.id.acceptButton) && shown(R.id.rejectButton) && !shown(R.id.cancelButton))
        press(R.id.acceptButton)
        // Accepting enters the room the invite named.
        app.waitUntil("A in the room") { TRTCRoomRegistry.isInRoom("call_in", a) }
        assertFalse(ringing())
        assertTrue(bHears.single().startsWith("accepted:"))
        assertTrue(shown(R.id.hangupButton))
    }

    /**
     * B accepts A's invitation and joins A's room, with video when asked.
     */
    private fun answered(video: Boolean) {
        V2TIMStandInCloud.accept(b, bInvite(), null)
        app.waitUntil("A in the room") { TRTCRoomRegistry.roomsOf(a).isNotEmpty() }
        TRTCRoomRegistry.enterAs(room(), b, true, video, null)
        app.step()
    }

    @Test
    fun busyRejectsASecondCallAndACallToABusyPeerEndsBusy() {
        callB("语音通话")
        answered(false)
        val cHears = mutableListOf<String>()
        // carol, a third id, listens only for rejections of its own invitations.
        V2TIMStandInCloud.addSignalingListener("carol", object : V2TIMSignalingListener() {
            override fun onInviteeRejected(inviteID: String?, invitee: String?, data: String?) { cHears += "rejected:$data" }
        })
        V2TIMStandInCloud.invite("carol", a, payload(LinLanRtcSignalingAction.INVITE, LinLanRtcCallMediaType.AUDIO, "call_c"), 45)
        app.waitUntil("carol to be turned away") { cHears.isNotEmpty() }
        // A is busy, so carol is turned away with no data, recorded as "rejected:null", while A's
        // call stays ACCEPT.
        assertEquals(listOf("rejected:null"), cHears)
        assertEquals(LinLanRtcCallStatus.ACCEPT, LinLanRtcCallManager.status.value)
        press(R.id.hangupButton)
        ended("通话已结束")
        // A is still on B's detail after hanging up and calls again; B rejecting without a payload
        // ends the call as "对方忙线中".
        dial("语音通话")
        V2TIMStandInCloud.reject(b, bInvite(), null)
        ended("对方忙线中")
    }

    @Test
    fun aRingingCallEndsWithASignalOnCancelPermissionDenialAndLogout() {
        callB("语音通话")
        // Cancelling while waiting sends B one cancel signal whose JSON data contains "cancel".
        press(R.id.cancelButton)
        ended("已取消")
        assertTrue(bHears.single().startsWith("cancelled:{") && "\"cancel\"" in bHears.single())

        val application = ApplicationProvider.getApplicationContext<Application>()
        // With the microphone denied, B's incoming call opens the call screen and its dialog's
        // negative button declines it.
        shadowOf(application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val fromB = V2TIMStandInCloud.invite(b, a, payload(LinLanRtcSignalingAction.INVITE, LinLanRtcCallMediaType.AUDIO, "call_in"), 45)
        openCallScreen()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        app.step()
        // The decline ends like a rejection, stops the ring and removes B's invitation from A's
        // pending list.
        ended("对方已拒绝")
        assertFalse(ringing())
        assertTrue(fromB !in V2TIMStandInCloud.pendingInvitations(a))

        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        bHears.clear()
        // A dials again, then leaves the detail screen and logs out while the call still waits:
        // logging out must cancel it, which B hears.
        dial("视频通话")
        app.back()
        app.logOut()
        app.waitUntil("B to hear the cancel") { bHears.isNotEmpty() }
        assertTrue(bHears.single().startsWith("cancelled:{"))
        assertEquals(LinLanRtcCallStatus.NONE, LinLanRtcCallManager.status.value)
    }

    @Test
    fun aMinimisedCallerEntersTheRoomWhenBAccepts() {
        // With overlays allowed, minimising finishes the call screen; the test then destroys it as
        // the system would.
        ShadowSettings.setCanDrawOverlays(true)
        callB("语音通话")
        press(R.id.minimizeButton)
        assertTrue(call.isFinishing)
        screen!!.pause().stop().destroy()
        // B accepts while A is minimised; the manager starts the call screen again and A enters
        // the room.
        V2TIMStandInCloud.accept(b, bInvite(), null)
        openCallScreen()
        app.waitUntil("A in the room") { TRTCRoomRegistry.roomsOf(a).isNotEmpty() }
        assertTrue(shown(R.id.hangupButton))
    }

    @Test
    fun aVideoCallUsesSpeakerAndCameraAndOutlastsBsCameraGoingOff() {
        callB("视频通话")
        answered(true)
        val roomId = room()
        // A video call starts with the speaker selected and the camera-off control shown.
        assertTrue(call.findViewById<View>(R.id.speakerButton).isSelected)
        assertTrue(shown(R.id.cameraOffButton) && shown(R.id.remoteVideo) && !shown(R.id.infoPanel) && shown(R.id.durationLabel))
        assertTrue(TRTCRoomRegistry.hasVideo(roomId, a))
        // The shared TRTCCloud's device manager tells which camera is in use.
        val camera = TRTCCloud.sharedInstance(call).deviceManager
        press(R.id.cameraFlipButton)
        assertFalse(camera.isFrontCamera)
        // Pausing and resuming the screen must not switch back to the front camera.
        screen!!.pause().resume()
        assertFalse(camera.isFrontCamera)
        press(R.id.cameraOffButton)
        assertFalse(TRTCRoomRegistry.hasVideo(roomId, a))
        // Mic off, speaker off, then the screen is minimised and reopened: it shows what the call uses.
        press(R.id.micButton)
        press(R.id.speakerButton)
        ShadowSettings.setCanDrawOverlays(true)
        press(R.id.minimizeButton)
        screen!!.pause().stop().destroy()
        // restoreCallUi asks for the call screen again, which openCallScreen then builds from the
        // new intent.
        LinLanRtcCallManager.restoreCallUi(call.application)
        openCallScreen()
        // The rebuilt screen shows mic muted, camera off and speaker off, matching what the call
        // uses.
        assertTrue(call.findViewById<View>(R.id.micButton).isSelected && call.findViewById<View>(R.id.cameraOffButton).isSelected)
        assertFalse(call.findViewById<View>(R.id.speakerButton).isSelected)
        press(R.id.micButton)
        assertTrue(TRTCRoomRegistry.hasAudio(roomId, a))
        // B's camera going off must not end the call.
        TRTCRoomRegistry.setVideoAs(roomId, b, false)
        app.step()
        assertEquals(LinLanRtcCallStatus.ACCEPT, LinLanRtcCallManager.status.value)
        TRTCRoomRegistry.setVideoAs(roomId, b, true)
        // The toast count before B leaves proves that leaving shows exactly one toast.
        val toasts = ShadowToast.shownToastCount()
        TRTCRoomRegistry.leaveAs(roomId, b)
        ended("通话已结束")
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        app.back()
        app.tap("消息")
        app.settle()
        // Unlike the voice call, this ended video call must leave no duration record in the
        // conversation list.
        assertFalse(app.texts().any { it.startsWith("通话时长") })
    }
}
