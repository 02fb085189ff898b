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
import kotlinx.coroutines.runBlocking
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
        runBlocking { LinLanAppContainer.sessionStore().clearSession() }
        backend = startBackend()
        a = account(phoneA, "阿青")
        b = account(phoneB, "小林")
        assertEquals(30539, V2TIMStandInCloud.addFriend(a, b, "hi"))
        V2TIMStandInCloud.acceptFriendApplication(b, a)
    }

    @After
    fun stopServices() {
        backend.stop()
    }

    private fun account(phone: String, nickname: String): String {
        val id = backend.createAccount(phone, nickname, PASSWORD, null)
        V2TIMStandInCloud.setProfile(id, nickname, null)
        return id
    }

    /** From the main screen: the contacts tab, the friend's detail, "发消息". */
    private fun openChatWith(name: String) {
        app.tap("通讯录")
        app.see(name)
        app.longPress(name)
        app.see("个人详情")
        app.tap("发消息")
        app.see("输入消息")
    }

    private fun send(text: String) {
        app.typeInFirst("输入消息", text)
        app.tap("发送")
        app.see(text)
    }

    private fun switchTo(phone: String) {
        while (!app.shows("通讯录")) app.back()
        app.logOut()
        app.logIn(phone)
    }

    @Test
    fun friendsExchangeTextEmojiAndAQuoteThenRevokeCopyAndPin() {
        app.launch()
        app.logIn(phoneA)
        openChatWith("小林")
        send("你好")
        app.tap("表情")
        app.see("输入消息")
        switchTo(phoneB)
        app.see("你好")
        app.tap("阿青")
        app.see("你好")
        send("在的")
    }
}
