package com.altevio.gcloud.tim.push.appdev

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcCallMediaType
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcSignalingAction
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcSignalingPayload
import com.tencent.imsdk.v2.V2TIMSignalingListener
import com.tencent.imsdk.v2.V2TIMStandInCloud
import com.tencent.trtc.TRTCRoomRegistry
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app as its host here does: Robolectric creates LinLanApp, then MainActivity, with the
 * backend stand-in up on 127.0.0.1:18080 (the origin assets/appConfig.json names; a free port when
 * another run holds it, see startBackend). Prints each
 * screen the app shows (the texts of its semantics tree) until it settles after the splash, then
 * runs the steps of -Dstart.script, if given, printing the screen after each: "tap:TEXT",
 * "type:LABEL=VALUE", "wait:TEXT", "back" (the system back), separated by ";". In a VALUE,
 * ${sms:PHONE} is the last code the backend stand-in texted to PHONE. "hold:TEXT" long-presses;
 * "as:PHONE=ACTION" acts as that account (see actAs). The device's side: "allow" answers the system
 * permission prompt, "gps:LAT,LON" lets 5 s pass and gives a GPS fix there, "pass:SECONDS" lets
 * time pass; the commands the app sends its run service are handed to it after each step. A View
 * screen the app starts (the call screen) is shown and tapped instead of the Compose one while it
 * is up; toasts are printed. "home" leaves the app (it goes to the background), "relaunch" opens
 * it anew, "notification:TEXT" taps the notification titled or reading TEXT; new notifications are
 * printed. A disabled control is not tapped (that is printed); "tap:TEXT@NEAR" taps the TEXT in
 * the row that shows NEAR (the last TEXT shown otherwise); "type" types into the field that LABEL
 * labels. "pick:FILE" answers the system picker the app opened with that file, and
 * "talk:SECONDS" (or "talk:SECONDS:cancel", sliding up first) holds the talk button. What the app
 * hands the system (a picker, a file to open) and the clips the device plays are printed.
 * "as:PHONE=sign-in" and "as:PHONE=approve" act as the account's second phone ([SecondPhone]).
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [PickedVideoFrames::class, RecordingMediaRecorder::class])
class StartApp {
    @get:Rule
    val app = AppDriver()

    private fun show(title: String, texts: List<String>) {
        println("== $title")
        texts.forEach { println("   $it") }
    }

    private val started = mutableListOf<Activity>()
    /** What a step made happen besides the screen, printed after it. */
    private val notes = mutableListOf<String>()
    private fun note(line: String) {
        notes += "   $line"
    }
    private var toasts = 0

    /** Activities the app started besides MainActivity (the call screen), brought up as the system would. */
    private fun bringUpStartedActivities() {
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity ?: return
        @Suppress("UNCHECKED_CAST")
        val type = intent.component?.let { Class.forName(it.className) as Class<Activity> }
        if (type != null && type != MainActivity::class.java) started += Robolectric.buildActivity(type, intent).setup().get()
        if (type == null) {
            val shown = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: intent
            note("(system) ${shown.action} ${shown.data ?: ""} ${shown.type ?: ""}".trimEnd())
        }
        repeat(5) { app.step() }
        bringUpStartedActivities()
    }

    private fun callScreen(): Activity? = started.lastOrNull { !it.isFinishing }

    /** Texts and button descriptions of a View screen, in layout order (shown views only; "(on)": selected). */
    private fun viewTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { viewTexts(view.getChildAt(it)) }
        else -> listOfNotNull(view.contentDescription?.let { if (view.isSelected) "$it (on)" else "$it" })
    }

    /** Taps the shown view with [text]: null if there is none, false if it is disabled. */
    private fun tapView(view: View, text: String): Boolean? = when {
        !view.isShown -> null
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { tapView(view.getChildAt(it), text) }
        (view as? TextView)?.text?.toString() == text || view.contentDescription?.toString() == text -> view.isEnabled.also {
            if (it) view.performClick()
            app.step()
        }
        else -> null
    }

    /** "TEXT@NEAR" taps the TEXT in the row that shows NEAR; a plain TEXT, the last one shown. */
    private fun tap(arg: String): Boolean {
        val text = arg.substringBeforeLast('@')
        val near = arg.substringAfterLast('@', "")
        return if (text.isNotEmpty() && near.isNotEmpty()) app.tap(text, near) else app.tap(arg)
    }

    /**
     * Another account, acting through the stand-ins while the app runs: "add-friend" (a request to
     * the app's account), "call" / "video-call" it, "accept" its call (and enter the call's room),
     * "reject" it, "hang-up" (leave the room), "text:WORDS" (a message to the app's account).
     */
    private fun actAs(userId: String, action: String) {
        val self = runBlocking { LinLanAppContainer.sessionStore().currentSession().userId }
        fun signal(action: LinLanRtcSignalingAction, media: LinLanRtcCallMediaType) =
            LinLanRtcSignalingPayload(action, media, "call_${userId}_$self", peerName = V2TIMStandInCloud.nickName(userId) ?: userId).toJson()
        when (action) {
            "call", "video-call" -> {
                val video = action == "video-call"
                // Like the caller's app, it enters the call's room once the app's account answers.
                V2TIMStandInCloud.addSignalingListener(userId, object : V2TIMSignalingListener() {
                    override fun onInviteeAccepted(inviteID: String?, invitee: String?, data: String?) {
                        TRTCRoomRegistry.enterAs("call_${userId}_$self", userId, true, video, null)
                    }
                })
                V2TIMStandInCloud.invite(userId, self,
                    signal(LinLanRtcSignalingAction.INVITE, if (video) LinLanRtcCallMediaType.VIDEO else LinLanRtcCallMediaType.AUDIO), 45)
            }
            "accept" -> {
                V2TIMStandInCloud.accept(userId, V2TIMStandInCloud.pendingInvitations(userId).first(), null)
                app.waitUntil("$self in a call room") { TRTCRoomRegistry.roomsOf(self).isNotEmpty() }
                TRTCRoomRegistry.enterAs(TRTCRoomRegistry.roomsOf(self).first(), userId, true, false, null)
            }
            "reject" -> V2TIMStandInCloud.reject(userId, V2TIMStandInCloud.pendingInvitations(userId).first(),
                signal(LinLanRtcSignalingAction.REJECT, LinLanRtcCallMediaType.AUDIO))
            "add-friend" -> V2TIMStandInCloud.addFriend(userId, self, "")
            "hang-up" -> TRTCRoomRegistry.roomsOf(userId).forEach { TRTCRoomRegistry.leaveAs(it, userId) }
            else -> action.removePrefix("text:").takeIf { it != action }?.let { V2TIMStandInCloud.sendText(userId, self, it) }
                ?: error("unknown action: $action")
        }
        note("($userId: $action; rooms ${TRTCRoomRegistry.roomsOf(self).map { TRTCRoomRegistry.members(it) }})")
    }

    private val printed = mutableSetOf<Notification>()
    private fun notifications(): List<Notification> = shadowOf(ApplicationProvider.getApplicationContext<Application>()
        .getSystemService(NotificationManager::class.java)).allNotifications
    private fun Notification.line() = "${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}"

    @Test
    fun start() {
        val backend = startBackend()
        val device = RunDevice()
        val secondPhones = mutableMapOf<String, SecondPhone>()
        useDeviceMedia()
        val players = mutableListOf<ShadowMediaPlayer>()
        val playing = mutableSetOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        try {
            app.launch()
            app.waitUntil("the first screen after the splash") { app.texts().isNotEmpty() && !app.shows("连接可信的人") }
            app.screens.forEachIndexed { i, texts -> show("screen ${i + 1}", texts) }
            show("now", app.texts())
            val sms = Regex("""\$\{sms:([^}]*)}""")
            System.getProperty("start.script").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
                val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "tap" -> if (!(callScreen()?.let { screen -> tapView(screen.window.decorView, arg) } ?: tap(arg))) {
                        note("($arg is disabled: not tapped)")
                    }
                    "type" -> arg.split('=', limit = 2).let { (label, value) ->
                        app.type(label, sms.replace(value) { backend.lastSmsCode(it.groupValues[1]).orEmpty() })
                    }
                    "wait" -> app.see(arg)
                    "back" -> app.back()
                    "hold" -> app.longPress(arg)
                    "as" -> arg.split('=', limit = 2).let { (phone, action) ->
                        when (action) {
                            // The account's second phone: it logs in, or allows the login waiting for the app's phone.
                            "sign-in" -> note("(second phone of $phone) ${secondPhones.getOrPut(phone) { SecondPhone(backend, phone) }.signIn()}")
                            "approve" -> note("(second phone of $phone) ${checkNotNull(secondPhones[phone]) { "as:$phone=sign-in first" }.approve()}")
                            else -> actAs(backend.registeredUserId(phone), action)
                        }
                    }
                    "pick" -> app.answerPicker(File(arg))
                    "talk" -> arg.split(':').let { app.talk(it[0].toDouble(), cancel = it.getOrNull(1) == "cancel") }
                    "allow" -> device.allow(app.activity)
                    "gps" -> arg.split(',').let { (lat, lon) -> device.pass(5); device.fix(lat.toDouble(), lon.toDouble()) }
                    "pass" -> device.pass(arg.toLong())
                    "home" -> {
                        app.controller.pause().stop()
                        app.waitUntil("the app in the background") { !ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
                    }
                    "relaunch" -> {
                        app.controller.pause().stop().destroy()
                        app.launch()
                        app.waitUntil("the first screen after the splash") { app.texts().isNotEmpty() && !app.shows("连接可信的人") }
                    }
                    "notification" -> notifications().last { arg in it.line().split(": ") }.let {
                        if (!app.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) app.controller.restart()
                        app.controller.newIntent(shadowOf(it.contentIntent).savedIntent).resume()
                    }
                    else -> error("unknown step: $step")
                }
                repeat(20) { app.relayout(); device.deliver() }
                secondPhones.forEach { (phone, second) -> second.poll()?.let { note("(second phone of $phone) $it") } }
                bringUpStartedActivities()
                show(step, callScreen()?.let { viewTexts(it.window.decorView) } ?: app.texts())
                ShadowToast.getTextOfLatestToast()?.takeIf { ShadowToast.shownToastCount() > toasts }?.let { note("(toast) $it") }
                toasts = ShadowToast.shownToastCount()
                notifications().filter { printed.add(it) }.forEach { note("(notification) ${it.line()}") }
                players.filter { it.state == ShadowMediaPlayer.State.STARTED && playing.add(it) }.forEach { note("(device) plays a clip") }
                notes.forEach(::println)
                notes.clear()
            }
        } finally {
            device.stop()
            backend.stop()
        }
    }
}
