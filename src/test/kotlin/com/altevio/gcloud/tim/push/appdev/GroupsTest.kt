package com.altevio.gcloud.tim.push.appdev

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.altevio.gcloud.tim.push.appdev.im.LinLanGroupPolicy
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMStandInCloud
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStandIn

/** The group jobs, driven through the app's screens by A, with B and C acting through the IM stand-in. */
@RunWith(AndroidJUnit4::class)
class GroupsTest {
    /**
     * This rule drives A's app. The tests use it for screen steps, and through await for calls
     * into LinLanImManager and LinLanGroupPolicy.
     */
    @get:Rule
    val app = AppDriver()

    /**
     * Created in startServices and stopped in stopServices, so it is valid only inside a test.
     */
    private lateinit var backend: BackendStandIn
    /**
     * These phone numbers are registered with the backend in startServices and used again by
     * logIn, so the two uses must stay the same.
     */
    private val phoneA = "13800000071"
    private val phoneB = "13800000072"
    private val phoneC = "13800000073"
    private var a = ""
    private var b = ""
    private var c = ""

    @Before
    fun startServices() {
        // Reset first so that groups, mutes and friendships left by an earlier test do not show up
        // in this one.
        V2TIMStandInCloud.reset()
        backend = startBackend()
        a = backend.account(phoneA, "阿青")
        b = backend.account(phoneB, "小林")
        c = backend.account(phoneC, "小周")
        // B and C are not friends with each other. Only A's pickers are expected to list them
        // both.
        friends(a, b)
        friends(a, c)
    }

    @After
    fun stopServices() {
        backend.stop()
    }


    /**
     * The argument order is applicant then accepter: x applies with a greeting, and y accepts x's
     * application.
     */
    private fun friends(x: String, y: String) {
        V2TIMStandInCloud.addFriend(x, y, "hi")
        V2TIMStandInCloud.acceptFriendApplication(y, x)
    }

    /**
     * Reads the member-to-role map as the logged-in user sees it. Callers compare it with the
     * V2TIMGroupMemberInfo role constants, keyed by a, b and c.
     */
    private fun roles(groupId: String) = app.await { LinLanImManager.fetchGroupMemberRoleMap(groupId) }

    /** Logged in with [phone]: me tab, my groups, the group's chat, then its detail. */
    private fun openDetail(phone: String, groupName: String) {
        app.launch()
        app.logIn(phone)
        app.tap("我")
        app.tap("我的群聊")
        app.see(groupName)
        app.tap(groupName)
        // Waiting for the message input confirms that the chat opened before the detail button is
        // looked for.
        app.see("输入消息")
        app.tap("详情")
        app.see("群聊信息")
    }

    @Test
    fun createGroupWithTwoFriendsOpensItsChat() {
        app.launch()
        app.logIn(phoneA)
        app.tap("通讯录")
        app.tap("新建群聊")
        // The counter reads selected out of a 100-friend cap. It starts at 0 and must reach 2
        // after both friends are picked.
        app.see("已选 0/100 位好友")
        app.type("群聊名称", "周末跑团")
        app.tap("小林")
        app.tap("小周")
        app.see("已选 2/100 位好友")
        app.tap("创建")
        app.see("输入消息")
        assertTrue(app.shows("周末跑团"))
        // A belongs to no other group here, so single() both finds the new group's id and fails if
        // a second group was created.
        val gid = app.await { LinLanImManager.fetchJoinedGroups() }.single().groupID
        assertEquals(mapOf(a to V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER, b to V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER, c to V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER), roles(gid))
    }

    @Test
    fun joinedGroupsListsTheGroupsAndOpensOne() {
        // Only the first group contains A. The second, which A is not in, must stay out of A's
        // list.
        V2TIMStandInCloud.createGroup(b, "读书会", listOf(a))
        V2TIMStandInCloud.createGroup(c, "不相干", listOf(b))
        app.launch()
        app.logIn(phoneA)
        app.tap("我")
        app.tap("我的群聊")
        app.see("读书会")
        assertFalse(app.shows("不相干"))
        app.tap("读书会")
        app.see("输入消息")
    }

    @Test
    fun detailRenamesPostsNoticeSetsNameCardOptionsInvitesAndDismisses() {
        // A fourth account, befriended to A only, gives the invite picker someone who is not yet a
        // member.
        val d = backend.account("13800000074", "小D")
        friends(a, d)
        // A owns this group with B and C, so it starts at 3 members. The group B owns is used at
        // the end to check that a member's detail screen offers leaving instead.
        val gid = V2TIMStandInCloud.createGroup(a, "周末跑团", listOf(b, c))
        val other = V2TIMStandInCloud.createGroup(b, "读书会", listOf(a))
        openDetail(phoneA, "周末跑团")
        app.see("3人")
        app.tap("群名称")
        app.type("请输入", "晨跑团")
        app.tap("确定")
        app.see("晨跑团")
        app.tap("我在本群的昵称")
        app.type("请输入", "团长")
        app.tap("确定")
        app.see("团长")
        app.tap("加群方式")
        app.see("已更新加群方式")
        // One tap on the join-method row must change groupAddOpt in the cloud to 1.
        assertEquals(1, app.await { LinLanImManager.fetchGroupInfo(gid) }!!.groupAddOpt)
        app.tap("消息免打扰")
        app.see("已开启免打扰")
        app.tap("置顶聊天")
        app.see("已置顶")
        app.tap("邀请好友入群")
        app.see("小D")
        app.tap("小D")
        app.tap("邀请")
        // After the invite, the count reads 4 and the new member holds the plain member role.
        app.see("4人")
        assertEquals(V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER, roles(gid)[d])
        app.tap("群公告")
        app.see("编辑")
        app.tap("编辑")
        app.type("群公告内容", "周六早上七点集合")
        app.tap("保存")
        app.see("保存成功")
        assertEquals("周六早上七点集合", app.await { LinLanImManager.fetchGroupInfo(gid) }!!.notification)
        app.back()
        app.see("群聊信息")
        app.tap("解散群聊")
        app.tap("确定")
        app.see("通讯录")
        // Dismissing as owner removes the group for A, which leaves only the group B owns.
        app.await { LinLanImManager.fetchJoinedGroups() }.let { left -> assertEquals(listOf(other), left.map { it.groupID }) }
        // In someone else's group the same button quits.
        app.tap("我的群聊")
        app.see("读书会")
        app.tap("读书会")
        app.see("输入消息")
        app.tap("详情")
        // Two members: B, who owns the group, and A, its one invitee.
        app.see("2人")
        app.tap("退出群聊")
        app.tap("确定")
        app.see("通讯录")
        assertTrue(app.await { LinLanImManager.fetchJoinedGroups() }.isEmpty())
    }

    @Test
    fun manageMutesAllAndOneMemberMakesAnAdminAndClosesProfiles() {
        val gid = V2TIMStandInCloud.createGroup(a, "周末跑团", listOf(b, c))
        openDetail(phoneA, "周末跑团")
        app.tap("群管理")
        app.see("全员禁言")
        app.tap("全员禁言")
        app.see("已开启全员禁言")
        assertThrows(V2TIMStandInCloud.Failure::class.java) { V2TIMStandInCloud.sendGroupText(b, gid, "说话") }
        app.tap("全员禁言")
        app.see("已关闭全员禁言")
        // This has no assertion because the call itself would throw if the mute-all were still on.
        V2TIMStandInCloud.sendGroupText(b, gid, "能说了")
        app.tap("添加禁言成员")
        app.tap("小周")
        app.see("已禁言 小周")
        assertThrows(V2TIMStandInCloud.Failure::class.java) { V2TIMStandInCloud.sendGroupText(c, gid, "说话") }
        app.tap("解除")
        app.see("已解除禁言")
        V2TIMStandInCloud.sendGroupText(c, gid, "能说了")
        app.tap("设置管理员")
        app.tap("小林")
        app.see("已设为管理员")
        assertEquals(V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN, roles(gid)[b])
        app.tap("关闭")
        app.tap("允许查看成员资料")
        app.see("已禁止查看成员资料")
        // Profile access is now off in the policy, yet tapping a member on this management screen
        // still opens the profile.
        assertFalse(app.await { LinLanGroupPolicy.fetchMemberProfileAccessEnabled(gid) })
        app.tap("小周")
        app.see("个人详情")
    }

    @Test
    fun ownerChangesTheGroupAvatarWithAPickedImage() {
        val gid = V2TIMStandInCloud.createGroup(a, "周末骑行", listOf(b))
        openDetail(phoneA, "周末骑行")
        // The picked image is five arbitrary bytes in the activity's cache dir. It is compared
        // byte for byte with what the group's face URL serves.
        val picture = File(app.activity.cacheDir, "group.png").apply { writeBytes(byteArrayOf(3, 1, 4, 1, 5)) }
        app.tap("更换群头像")
        app.tap("授权")
        app.answerPicker(picture)
        // The outcome appears only as a toast, so the test waits until any toast exists and then
        // checks its text.
        app.until("a toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("群头像已更新", ShadowToast.getTextOfLatestToast())
        val faceUrl = app.await { LinLanImManager.fetchGroupInfo(gid) }!!.faceUrl
        // The face URL must serve exactly the picked bytes, which shows the image was uploaded and
        // not merely that the URL changed.
        assertArrayEquals(picture.readBytes(), URL(faceUrl).readBytes())
    }

    @Test
    fun membersListOpensProfilesOnlyWhileTheGroupAllowsIt() {
        val gid = V2TIMStandInCloud.createGroup(a, "周末跑团", listOf(b, c))
        openDetail(phoneA, "周末跑团")
        app.tap("群成员")
        app.see("群成员(3)")
        app.see("小周")
        app.tap("小周")
        app.see("个人详情")
        app.back()
        // The policy is switched off through LinLanGroupPolicy directly, not on screen, while the
        // member list is still on the back stack.
        app.await { LinLanGroupPolicy.updateMemberProfileAccess(gid, false) }
        app.back()
        app.tap("群成员")
        app.see("小周")
        app.tap("小周")
        // Letting the app settle first keeps the negative check on the profile title from passing
        // too early.
        app.settle()
        assertFalse(app.shows("个人详情"))
    }

    @Test
    fun theOwnerMutesThenKicksAMemberFromItsMenu() {
        val gid = V2TIMStandInCloud.createGroup(a, "周末跑团", listOf(b, c))
        openDetail(phoneA, "周末跑团")
        app.tap("群成员")
        app.see("小周")
        app.tap("管理")
        app.tap("禁言")
        app.until("a toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已禁言", ShadowToast.getTextOfLatestToast())
        // Only C is muted: C's send throws, while B's send in the next line goes through.
        assertThrows(V2TIMStandInCloud.Failure::class.java) { V2TIMStandInCloud.sendGroupText(c, gid, "在吗") }
        V2TIMStandInCloud.sendGroupText(b, gid, "在")
        app.tap("管理")
        // The menu now offers to unmute, so it reads back C's mute state.
        app.see("解除禁言")
        app.tap("移出群聊")
        app.see("确定将 小周 移出群聊？")
        app.tap("确定")
        app.see("群成员(2)")
        assertFalse(app.shows("小周"))
        // Kicking C leaves only A and B in the cloud's role map.
        assertEquals(setOf(a, b), roles(gid).keys)
    }

    @Test
    fun policyAttributesReadWithTheirDefaults() {
        val none = emptyMap<String, String>()
        // Profile access defaults to on, while mute-admins-too and both call flags default to off.
        // Values are trimmed and matched without regard to case: "1" and "true" count as on, and
        // "0" and blank count as off.
        assertTrue(LinLanGroupPolicy.isMemberProfileAccessEnabled(none))
        assertFalse(LinLanGroupPolicy.isMuteAdminAlsoEnabled(none))
        assertFalse(LinLanGroupPolicy.isVoiceCallEnabled(none))
        assertFalse(LinLanGroupPolicy.isVideoCallEnabled(mapOf(LinLanGroupPolicy.VIDEO_CALL_KEY to " ")))
        assertFalse(LinLanGroupPolicy.isMemberProfileAccessEnabled(mapOf(LinLanGroupPolicy.MEMBER_PROFILE_ACCESS_KEY to "0")))
        assertTrue(LinLanGroupPolicy.isVoiceCallEnabled(mapOf(LinLanGroupPolicy.VOICE_CALL_KEY to " TRUE ")))
        assertTrue(LinLanGroupPolicy.isMuteAdminAlsoEnabled(mapOf(LinLanGroupPolicy.MUTE_ADMIN_ALSO_KEY to "1")))
    }

    @Test
    fun anAdminManagesButCannotAppointAndAPlainMemberCannotManage() {
        val gid = V2TIMStandInCloud.createGroup(a, "周末跑团", listOf(b, c))
        openDetail(phoneA, "周末跑团")
        app.tap("群管理")
        app.tap("设置管理员")
        app.tap("小林")
        app.see("已设为管理员")
        app.tap("关闭")
        // Back out until the contacts tab shows, so that logOut starts from the main screen.
        while (!app.shows("通讯录")) app.back()
        app.logOut()
        app.logIn(phoneB)
        app.tap("我")
        app.tap("我的群聊")
        app.see("周末跑团")
        app.tap("周末跑团")
        app.tap("详情")
        app.see("退出群聊")
        // As admin, B is offered leave but not dismiss. B gets group management with mute-all, but
        // neither appointing admins nor the admins-too mute switch.
        assertFalse(app.shows("解散群聊"))
        app.tap("群管理")
        app.see("全员禁言")
        assertFalse(app.shows("设置管理员"))
        assertFalse(app.shows("管理员也禁言"))
        // The owner's role is not the admin's to change.
        assertNull(runCatching { app.await { LinLanImManager.setGroupMemberRole(gid, a, V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER) } }.getOrNull())
        assertEquals(V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER, roles(gid)[a])
    }

    @Test
    fun selectAllStopsAtAHundredFriends() {
        // This adds 101 friends, one more than the cap, on top of B and C from setup, so
        // select-all has more candidates than it may take.
        repeat(101) { i ->
            V2TIMStandInCloud.setProfile("f$i", "好友$i", null)
            friends(a, "f$i")
        }
        app.launch()
        app.logIn(phoneA)
        app.tap("通讯录")
        app.tap("新建群聊")
        app.see("好友0")
        app.tap("全选（最多100人）")
        app.see("已选 100/100 位好友")
        app.see("取消全选")
    }

    @Test
    fun aMutedMemberCannotSendAndClosedProfilesStayClosedInChat() {
        val gid = V2TIMStandInCloud.createGroup(a, "周末跑团", listOf(b, c))
        // A message from B, sent before any mute, gives C a message to see in the chat.
        V2TIMStandInCloud.sendGroupText(b, gid, "早")
        app.launch()
        app.logIn(phoneA)
        // While logged in as owner, A mutes C and closes profile access through the managers, then
        // switches to C.
        app.await { LinLanImManager.muteGroupMember(gid, c, 600) }
        app.await { LinLanGroupPolicy.updateMemberProfileAccess(gid, false) }
        app.logOut()
        app.logIn(phoneC)
        app.tap("我")
        app.tap("我的群聊")
        app.see("周末跑团")
        app.tap("周末跑团")
        // A muted member gets a notice in place of the message input.
        app.see("你已被禁言")
        assertFalse(app.shows("输入消息"))
        app.see("早")
        app.tap("小")
        app.settle()
        assertFalse(app.shows("个人详情"))
        // With the whole group muted, a plain member who is not muted one by one can't speak either.
        while (!app.shows("通讯录")) app.back()
        app.logOut()
        app.logIn(phoneA)
        // B was never muted one by one, so only the group-wide mute can hide B's input.
        app.await { LinLanImManager.muteAllGroupMembers(gid, true) }
        app.logOut()
        app.logIn(phoneB)
        app.tap("我")
        app.tap("我的群聊")
        app.tap("周末跑团")
        app.see("全员禁言中")
        assertFalse(app.shows("输入消息"))
    }
}
