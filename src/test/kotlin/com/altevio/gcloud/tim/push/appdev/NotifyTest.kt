package com.altevio.gcloud.tim.push.appdev

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.altevio.gcloud.tim.push.appdev.notify.LinLanLocalNotifyHelper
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
import org.robolectric.shadows.ShadowMediaPlayer
import standin.backend.BackendStandIn

/** Message alerts: A's device in the foreground or background while friend B writes through the stand-in. */
@RunWith(AndroidJUnit4::class)
class NotifyTest {
    @get:Rule
    val app = AppDriver()

    private lateinit var backend: BackendStandIn
    private val phoneA = "13800000071"
    private var a = ""
    private var b = ""
    /**
     * The create listener adds each player the app makes, so an empty list means no sound was
     * started.
     */
    private val sounds = mutableListOf<ShadowMediaPlayer>()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun startServices() {
        V2TIMStandInCloud.reset()
        backend = startBackend()
        a = backend.account(phoneA, "阿青")
        b = backend.account("13800000072", "小林")
        V2TIMStandInCloud.addFriend(a, b, "hi")
        V2TIMStandInCloud.acceptFriendApplication(b, a)
        // The grant makes sure that a missing banner comes from the app's own choice and not from
        // a denied permission.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        useDeviceMedia()
        ShadowMediaPlayer.setCreateListener { _, shadow -> sounds += shadow }
        app.launch()
        app.logIn(phoneA)
    }

    @After
    fun stopServices() {
        // The listener is static, so it is cleared here to stop it from adding to this instance's
        // list during later tests.
        ShadowMediaPlayer.setCreateListener(null)
        backend.stop()
    }

    private fun banners(): List<Notification> =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    private fun background() {
        // Pausing and then stopping the activity takes the process below STARTED.
        // ProcessLifecycleOwner reports this only after a delay, hence the wait instead of an
        // immediate check.
        app.controller.pause().stop()
        app.waitUntil("the app in the background") { !ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
    }

    /** The user taps the notification: its intent reaches MainActivity, which comes to the front. */
    private fun tapBanner(intent: Intent) {
        // The activity is brought back from stop, handed the notification's intent as a new
        // intent, and resumed.
        app.controller.restart().newIntent(intent).resume()
        app.step()
    }

    /** B writes [text]; waits until [alerted], or, with none due, a moment for whatever alert it brings. */
    private fun fromB(text: String, alerted: (() -> Boolean)? = null) {
        V2TIMStandInCloud.sendText(b, a, text)
        // With a condition, the wait ends as soon as the condition holds. Without one, 500 ms of
        // steps give any alert time to appear, so a later negative check means none came.
        if (alerted != null) return app.waitUntil("an alert for \"$text\"", condition = alerted)
        val end = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < end) app.step()
    }

    private fun openChatWithB() {
        app.tap("通讯录")
        app.see("小林")
        // A long press on the contact opens the profile screen, which has the send-message action.
        app.longPress("小林")
        app.see("个人详情")
        app.tap("发消息")
        app.see("输入消息")
    }

    @Test
    fun aMessageInTheBackgroundBannersAndTappingItOpensThatChat() {
        background()
        fromB("晚上跑步吗") { banners().isNotEmpty() }
        val banner = banners().single()
        assertEquals("小林", banner.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("晚上跑步吗", banner.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(LinLanLocalNotifyHelper.CHANNEL_MESSAGE, banner.channelId)
        // The intent saved in the banner's PendingIntent is what the system would deliver on a
        // tap.
        tapBanner(shadowOf(banner.contentIntent).savedIntent)
        app.see("输入消息")
        app.see("晚上跑步吗")
    }

    @Test
    fun aMessageInTheForegroundPlaysTheSoundAndPostsNoBanner() {
        fromB("在吗") { sounds.isNotEmpty() }
        // Exactly one player was created, and it is playing.
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.single().state)
        assertTrue(banners().isEmpty())
    }

    @Test
    fun aMutedFriendsMessageNeitherSoundsNorBanners() {
        app.tap("通讯录")
        app.see("小林")
        app.longPress("小林")
        app.see("消息免打扰")
        app.tap("消息免打扰")
        app.see("已开启免打扰")
        fromB("在吗")
        background()
        fromB("睡了吗")
        assertTrue(sounds.isEmpty())
        assertTrue(banners().isEmpty())
    }

    @Test
    fun noAlertForOwnMessagesOrTheOpenChatAndSoundOffStillBanners() {
        openChatWithB()
        app.type("输入消息", "我先走了")
        app.tap("发送")
        // With the chat open, B's reply appears on screen but starts no sound.
        fromB("好的")
        app.see("好的")
        assertTrue(sounds.isEmpty())
        while (!app.shows("通讯录")) app.back()
        app.tap("我")
        app.see("消息通知")
        app.tap("消息通知")
        app.see("声音")
        app.tap("声音")
        fromB("在吗")
        assertTrue(sounds.isEmpty())
        background()
        fromB("睡了吗") { banners().isNotEmpty() }
        // With sound off, a banner is still posted, but on the silent channel.
        assertEquals(LinLanLocalNotifyHelper.CHANNEL_MESSAGE_SILENT, banners().single().channelId)
        // The reply that arrived while the chat was open left no banner behind.
        assertTrue(banners().none { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "好的" })
    }

    @Test
    fun aCallNotificationWinsOverChatExtras() {
        background()
        fromB("晚上跑步吗") { banners().isNotEmpty() }
        // The same chat intent with the call flag added must not open the chat, and the app stays
        // on the contacts tab.
        tapBanner(shadowOf(banners().single().contentIntent).savedIntent.putExtra(LinLanLocalNotifyHelper.EXTRA_IS_CALL, true))
        app.settle()
        assertFalse(app.shows("输入消息"))
        assertTrue(app.shows("通讯录"))
    }
}
