package com.altevio.gcloud.tim.push.appdev.im

import android.content.Context
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcSignalingPayload
import com.altevio.gcloud.tim.push.appdev.run.RunShare
import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMCreateGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMFriendAddApplication
import com.tencent.imsdk.v2.V2TIMFriendApplication
import com.tencent.imsdk.v2.V2TIMFriendInfo
import com.tencent.imsdk.v2.V2TIMFriendshipManager
import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSDKConfig
import com.tencent.imsdk.v2.V2TIMSDKListener
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The app's one door to the IM SDK: it keeps the connection state and the message streams, and
 * turns the SDK's callbacks into suspend calls through the adapters in this package.
 */
object LinLanImManager {

    enum class ConnectionState { Connected, Disconnected }

    /** What a friend request led to, with the line the app shows for it. */
    enum class AddFriendOutcome(val toast: String) {
        AddedDirectly("已添加为好友"),
        AlreadyFriends("你们已经是好友"),
        PendingConfirm("已发送好友申请，等待对方验证"),
    }

    /** One page of the conversation list; nextSeq continues it. */
    class ConversationPage(
        val conversations: List<V2TIMConversation>,
        val nextSeq: Long,
        val isFinished: Boolean,
    )

    class UserBrief(val userID: String, val nickName: String, val faceUrl: String?)

    /** A friend as the pickers list it: displayName is the remark, else the nickname. */
    data class SelectableContact(
        val userId: String,
        val nickname: String,
        val displayName: String,
        val avatarUrl: String?,
        val phone: String?,
    )

    /** Written by the login, logout and UserSig-refresh adapters, so it is not private. */
    val _connectionState = MutableStateFlow(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val _incomingMessage = MutableSharedFlow<V2TIMMessage>(extraBufferCapacity = 64)
    val incomingMessage: SharedFlow<V2TIMMessage> = _incomingMessage.asSharedFlow()

    // A change signal: a subscriber that has not taken the last one yet just takes the newest, so
    // one slow collector never holds the signal back from the others.
    private val _conversationsChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val conversationsChanged: SharedFlow<Unit> = _conversationsChanged.asSharedFlow()

    private val _friendsChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val friendsChanged: SharedFlow<Unit> = _friendsChanged.asSharedFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var initializedAppId = 0

    private val sdkListener = object : V2TIMSDKListener() {
        override fun onConnectSuccess() {
            _connectionState.value = ConnectionState.Connected
        }

        override fun onConnectFailed(code: Int, error: String?) {
            _connectionState.value = ConnectionState.Disconnected
        }

        override fun onKickedOffline() {
            _connectionState.value = ConnectionState.Disconnected
        }

        override fun onUserSigExpired() {
            scope.launch { refreshAfterUserSigExpired() }
        }
    }

    private val messageListener = object : V2TIMAdvancedMsgListener() {
        override fun onRecvNewMessage(msg: V2TIMMessage?) {
            msg ?: return
            _incomingMessage.tryEmit(msg)
            notifyConversationsChanged()
        }
    }

    /** Initialises the SDK once per app id; later calls with the same id do nothing. */
    fun init(context: Context, sdkAppId: Int) {
        if (initializedAppId == sdkAppId) return
        V2TIMManager.getInstance().initSDK(context.applicationContext, sdkAppId, V2TIMSDKConfig(), sdkListener)
        if (initializedAppId == 0) V2TIMManager.getMessageManager().addAdvancedMsgListener(messageListener)
        initializedAppId = sdkAppId
    }

    suspend fun login(userId: String, userSig: String): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getInstance().login(userId, userSig, LoginCallback(cont))
    }

    suspend fun logout(): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getInstance().logout(LogoutCallback(cont))
    }

    fun notifyConversationsChanged() {
        _conversationsChanged.tryEmit(Unit)
    }

    fun notifyFriendsChanged() {
        _friendsChanged.tryEmit(Unit)
    }

    /** "group_<groupID>" for a group message, "c2c_<userID>" for a one-to-one one. */
    fun conversationIdOf(msg: V2TIMMessage): String =
        if (!msg.groupID.isNullOrBlank()) "group_${msg.groupID}" else "c2c_${msg.userID}"

    /** A conversation is muted when its receive option is 2 (receive without notifying). */
    suspend fun isMessageMuted(msg: V2TIMMessage): Boolean {
        val groupId = msg.groupID
        return if (!groupId.isNullOrBlank()) {
            suspendCancellableCoroutine { cont ->
                V2TIMManager.getConversationManager().getConversation("group_$groupId", IsGroupMutedCallback(cont))
            }
        } else {
            suspendCancellableCoroutine { cont ->
                V2TIMManager.getMessageManager().getC2CReceiveMessageOpt(listOf(msg.userID), IsC2CMutedCallback(cont))
            }
        }
    }

    /** One line of text for a message, as lists and notifications show it. */
    fun messagePreview(msg: V2TIMMessage): String = when (msg.elemType) {
        V2TIMMessage.V2TIM_ELEM_TYPE_TEXT -> msg.textElem?.text.orEmpty()
        V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> "[图片]"
        V2TIMMessage.V2TIM_ELEM_TYPE_SOUND -> "[语音]"
        V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> "[视频]"
        V2TIMMessage.V2TIM_ELEM_TYPE_FILE -> "[文件] ${msg.fileElem?.fileName.orEmpty()}".trim()
        V2TIMMessage.V2TIM_ELEM_TYPE_MERGER -> "[聊天记录]"
        V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS -> "[群提示]"
        V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM ->
            LinLanRtcSignalingPayload.parseFromMessage(msg)?.displayText(msg.isSelf)
                ?: RunShare.parse(msg.customElem?.data?.let { String(it, Charsets.UTF_8) })?.let { "[运动打卡] ${it.summary}" } ?: "[自定义消息]"
        else -> "[消息]"
    }

    fun formatImSendError(code: Int, desc: String?): String = "发送失败($code): ${desc.orEmpty()}"

    /** Sends the finished call's record to the peer as a custom message carrying the payload. */
    suspend fun sendRtcCallRecord(peerUserId: String, payload: LinLanRtcSignalingPayload): V2TIMMessage {
        val message = V2TIMManager.getMessageManager().createCustomMessage(
            payload.toJson().toByteArray(Charsets.UTF_8),
            payload.displayText(true),
            null,
        )
        return suspendCancellableCoroutine { cont ->
            V2TIMManager.getMessageManager().sendMessage(
                message, peerUserId, null, 0, false, null, SendCreatedCallback({}, cont, message),
            )
        }
    }

    /** Sends a run card to a friend (c2cUserID) or a group (groupID) as a custom message. */
    suspend fun sendRunCard(share: RunShare, c2cUserID: String?, groupID: String?): V2TIMMessage {
        val message = V2TIMManager.getMessageManager().createCustomMessage(share.toJson().toByteArray(Charsets.UTF_8), share.summary, null)
        return suspendCancellableCoroutine { cont ->
            V2TIMManager.getMessageManager().sendMessage(message, c2cUserID, groupID, 0, false, null, SendCreatedCallback({}, cont, message))
        }
    }

    // ---- conversations ----

    suspend fun fetchConversationPage(nextSeq: Long, count: Int): ConversationPage = suspendCancellableCoroutine { cont ->
        V2TIMManager.getConversationManager().getConversationList(nextSeq, count, FetchConversationPageCallback(cont))
    }

    suspend fun fetchTotalUnreadCount(): Long = suspendCancellableCoroutine { cont ->
        V2TIMManager.getConversationManager().getTotalUnreadMessageCount(TotalUnreadCountCallback(cont))
    }

    suspend fun pinConversation(conversationId: String, pinned: Boolean): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getConversationManager().pinConversation(conversationId, pinned, PinConversationCallback(cont))
    }

    suspend fun isConversationPinned(conversationId: String): Boolean = suspendCancellableCoroutine { cont ->
        V2TIMManager.getConversationManager().getConversation(conversationId, IsConversationPinnedCallback(cont))
    }

    suspend fun deleteConversation(conversationId: String): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getConversationManager().deleteConversation(conversationId, DeleteConversationCallback(cont))
    }

    /** Do-not-disturb for a one-to-one chat: receive option 2 when muted, 0 otherwise. */
    suspend fun setC2CMute(userId: String, mute: Boolean): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getMessageManager().setC2CReceiveMessageOpt(listOf(userId), if (mute) 2 else 0, SetC2CMuteCallback(cont))
    }

    suspend fun isC2CMuted(userId: String): Boolean = suspendCancellableCoroutine { cont ->
        V2TIMManager.getMessageManager().getC2CReceiveMessageOpt(listOf(userId), IsC2CMutedCallback(cont))
    }

    // ---- users and friends ----

    /** Copies the fields given (null = unchanged) to the IM self profile; an IM error is ignored. */
    suspend fun syncSelfProfile(nickname: String?, faceUrl: String?, friendVerify: Int? = null): Unit =
        suspendCancellableCoroutine { cont ->
            val info = V2TIMUserFullInfo()
            nickname?.let(info::setNickname)
            faceUrl?.let(info::setFaceUrl)
            friendVerify?.let(info::setAllowType)
            V2TIMManager.getInstance().setSelfInfo(info, SyncSelfProfileCallback(cont))
        }

    suspend fun fetchUserBrief(userId: String): UserBrief? = suspendCancellableCoroutine { cont ->
        V2TIMManager.getInstance().getUsersInfo(listOf(userId), FetchUserBriefCallback(cont))
    }

    suspend fun fetchFriendList(): List<V2TIMFriendInfo> = suspendCancellableCoroutine { cont ->
        V2TIMManager.getFriendshipManager().getFriendList(FetchFriendListCallback(cont))
    }

    suspend fun fetchSelectableContacts(): List<SelectableContact> =
        fetchFriendList().map { f ->
            val nickname = f.userProfile?.nickName?.takeIf { it.isNotBlank() } ?: f.userID
            SelectableContact(
                userId = f.userID,
                nickname = nickname,
                displayName = f.friendRemark?.takeIf { it.isNotBlank() } ?: nickname,
                avatarUrl = f.userProfile?.faceUrl,
                phone = null,
            )
        }.sortedWith(SelectableContactComparator<SelectableContact>())

    /** Sends a friend request (or adds directly where the other side allows it). */
    suspend fun addFriend(userId: String, hello: String? = null): AddFriendOutcome {
        val application = V2TIMFriendAddApplication(userId)
        if (hello != null) application.setAddWording(hello)
        val outcome: AddFriendOutcome = suspendCancellableCoroutine { cont ->
            V2TIMManager.getFriendshipManager().addFriend(application, AddFriendOutcomeCallback(cont))
        }
        notifyFriendsChanged()
        return outcome
    }

    fun applyAddFriend(userId: String, hello: String, callback: (Result<AddFriendOutcome>) -> Unit) {
        scope.launch { callback(runCatching { addFriend(userId, hello) }) }
    }

    suspend fun fetchIncomingFriendApplications(): List<V2TIMFriendApplication> = suspendCancellableCoroutine { cont ->
        V2TIMManager.getFriendshipManager().getFriendApplicationList(FetchIncomingFriendApplicationsCallback(cont))
    }

    suspend fun acceptFriendApplication(app: V2TIMFriendApplication) {
        suspendCancellableCoroutine<Unit> { cont ->
            V2TIMManager.getFriendshipManager().acceptFriendApplication(
                app, V2TIMFriendshipManager.V2TIM_FRIEND_ACCEPT_AGREE_AND_ADD, AcceptFriendApplicationCallback(cont),
            )
        }
        notifyFriendsChanged()
    }

    suspend fun rejectFriendApplication(app: V2TIMFriendApplication) {
        suspendCancellableCoroutine<Unit> { cont ->
            V2TIMManager.getFriendshipManager().refuseFriendApplication(app, RejectFriendApplicationCallback(cont))
        }
        notifyFriendsChanged()
    }

    fun respondFriendApplication(app: V2TIMFriendApplication, accept: Boolean, callback: (Result<Unit>) -> Unit) {
        scope.launch {
            callback(runCatching { if (accept) acceptFriendApplication(app) else rejectFriendApplication(app) })
        }
    }

    suspend fun setFriendRemark(userId: String, remark: String): Unit = suspendCancellableCoroutine { cont ->
        val info = V2TIMFriendInfo()
        info.userID = userId
        info.friendRemark = remark
        V2TIMManager.getFriendshipManager().setFriendInfo(info, SetFriendRemarkCallback(cont))
    }

    /** Ends the friendship on both sides. */
    suspend fun deleteFriend(userId: String): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getFriendshipManager().deleteFromFriendList(
            listOf(userId), V2TIMFriendInfo.V2TIM_FRIEND_TYPE_BOTH, DeleteFriendCallback(cont),
        )
    }

    suspend fun fetchBlackList(): List<V2TIMFriendInfo> = suspendCancellableCoroutine { cont ->
        V2TIMManager.getFriendshipManager().getBlackList(FetchBlackListCallback(cont))
    }

    suspend fun addToBlackList(userId: String): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getFriendshipManager().addToBlackList(listOf(userId), AddToBlackListCallback(cont))
    }

    fun removeFromBlacklist(userId: String, callback: (Result<Unit>) -> Unit) {
        scope.launch {
            callback(runCatching {
                suspendCancellableCoroutine<Unit> { cont ->
                    V2TIMManager.getFriendshipManager().deleteFromBlackList(listOf(userId), RemoveFromBlackListCallback(cont))
                }
            })
        }
    }

    // ---- groups ----

    /** Creates a public group with the given friends in it; returns its groupID. */
    suspend fun createGroup(name: String, memberIds: List<String>): String {
        val info = V2TIMGroupInfo()
        info.groupType = "Public"
        info.groupName = name
        val members = memberIds.map { id -> V2TIMCreateGroupMemberInfo().apply { setUserID(id) } }
        val groupId: String = suspendCancellableCoroutine { cont ->
            V2TIMManager.getGroupManager().createGroup(info, members, CreatePublicGroupCallback(cont))
        }
        notifyConversationsChanged()
        return groupId
    }

    suspend fun fetchJoinedGroups(): List<V2TIMGroupInfo> = suspendCancellableCoroutine { cont ->
        V2TIMManager.getGroupManager().getJoinedGroupList(FetchJoinedGroupListCallback(cont))
    }

    fun formatImCreateGroupError(code: Int, desc: String?): String = "创建群失败($code): ${desc.orEmpty()}"
}
