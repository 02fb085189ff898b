package com.altevio.gcloud.tim.push.appdev

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tencent.imsdk.v2.V2TIMStandInCloud
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.BackendStandIn

/** Search in a chat, forwarding, merged records and cards, driven through the screens by two friends. */
@RunWith(AndroidJUnit4::class)
class ChatExtrasTest {
    @get:Rule
    val app = AppDriver()

    private lateinit var backend: BackendStandIn
    private val phoneA = "13800000061"
    private val phoneB = "13800000062"
    private var a = ""
    private var b = ""

    @Before
    fun startServices() {
        V2TIMStandInCloud.reset()
        runBlocking { LinLanAppContainer.sessionStore().clearSession() }
        backend = startBackend()
        a = backend.createAccount(phoneA, "阿青", PASSWORD, null).also { V2TIMStandInCloud.setProfile(it, "阿青", null) }
        b = backend.createAccount(phoneB, "小林", PASSWORD, null).also { V2TIMStandInCloud.setProfile(it, "小林", null) }
        V2TIMStandInCloud.addFriend(a, b, "hi")
        V2TIMStandInCloud.acceptFriendApplication(b, a)
    }

    @After
    fun stopServices() {
        backend.stop()
    }

    @Test
    fun searchAWordInAChatAndJumpToTheHit() {
        V2TIMStandInCloud.sendText(b, a, "周六约跑步吗")
        repeat(30) { V2TIMStandInCloud.sendText(b, a, "第${it + 1}条") }
        app.launch()
        app.logIn(phoneA)
        app.tap("小林")
        app.see("第30条")
        assertFalse(app.shows("周六约跑步吗"))
        app.tap("搜索")
        app.step()
        app.typeInFirst("搜索聊天记录", "跑")
        app.typeInFirst("跑", "跑步")
        assertFalse("the keyword waits out the debounce", app.shows("周六约跑步吗"))
        app.see("周六约跑步吗")
        app.tap("周六约跑步吗")
        app.see("输入消息")
        app.see("周六约跑步吗")
    }
}
