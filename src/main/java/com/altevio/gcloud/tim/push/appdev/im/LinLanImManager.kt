/*
 * Wraps the IM SDK's singleton managers in suspend functions: each call parks the coroutine with
 * suspendCancellableCoroutine and passes the continuation to a callback object, which resumes it.
 * init initialises the SDK and registers two listeners, so it comes before login. Those listeners
 * feed the connection StateFlow and the shared flows for new messages, revocations and read
 * receipts, which screens collect. Calls that change things, such as sending, friend requests or
 * group creation, also fire the one-slot conversationsChanged or friendsChanged signals. Group
 * pins are stored as a JSON array in one group attribute and are read again before each change is
 * written.
 */
package com.altevio.gcloud.tim.push.appdev.im

import android.content.Context
import com.altevio.gcloud.tim.push.appdev.core.LinLanReliability
import com.altevio.gcloud.tim.push.appdev.data.local.PinnedMessage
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
import com.tencent.imsdk.v2.V2TIMElem
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMImageElem
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMMessageReceipt
import com.tencent.imsdk.v2.V2TIMMessageSearchParam
import com.tencent.imsdk.v2.V2TIMMessageSearchResult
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
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The app's one door to the IM SDK: it keeps the connection state and the message streams, and
 * turns the SDK's callbacks into suspend calls through the adapters in this package.
 */
object LinLanImManager {

    /**
     * The state starts Disconnected. sdkListener sets Connected on a successful connect and
     * Disconnected on a failed connect or a kick-off.
     */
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

    /** One page of a group's members; nextSeq 0 means it was the last. */
    class GroupMemberPage(val members: List<V2TIMGroupMemberFullInfo>, val nextSeq: Long)

    /**
     * fetchUserBrief returns this; nickName is non-null and faceUrl may be null.
     */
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
    /**
     * A read-only view of the state. A StateFlow gives a new collector the current value straight
     * away, so a screen that opens late still sees whether the app is connected.
     */
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * The 64 extra slots let tryEmit succeed inside the SDK callback without suspending. If a
     * subscriber is 64 messages behind, tryEmit returns false and that message is not delivered on
     * this flow. With no replay, a message that arrives while nobody collects is not kept.
     */
    private val _incomingMessage = MutableSharedFlow<V2TIMMessage>(extraBufferCapacity = 64)
    val incomingMessage: SharedFlow<V2TIMMessage> = _incomingMessage.asSharedFlow()

    // A change signal: a subscriber that has not taken the last one yet just takes the newest, so
    // one slow collector never holds the signal back from the others.
    private val _conversationsChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Carries no data; it only tells collectors that the conversation list may have changed.
     */
    val conversationsChanged: SharedFlow<Unit> = _conversationsChanged.asSharedFlow()

    /**
     * Uses the same one-slot, drop-oldest buffer as the conversation signal. notifyFriendsChanged
     * fires it after addFriend, acceptFriendApplication and rejectFriendApplication.
     */
    private val _friendsChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val friendsChanged: SharedFlow<Unit> = _friendsChanged.asSharedFlow()

    /** msgIDs revoked by someone else while the app listens. */
    private val _revokedMessages = MutableSharedFlow<String>(extraBufferCapacity = 64)
    /**
     * The same 64-slot buffer as incomingMessage, so a revocation can also be dropped for a
     * subscriber that is that far behind.
     */
    val revokedMessages: SharedFlow<String> = _revokedMessages.asSharedFlow()

    /** Read receipts as they arrive; the flag is true for one-to-one receipts, false for group ones. */
    private val _readReceipts = MutableSharedFlow<Pair<List<V2TIMMessageReceipt>, Boolean>>(extraBufferCapacity = 64)
    /**
     * The SDK's null receipt lists arrive here as empty lists.
     */
    val readReceipts: SharedFlow<Pair<List<V2TIMMessageReceipt>, Boolean>> = _readReceipts.asSharedFlow()

    /** groupIDs whose pins or send permission changed. */
    private val _groupChanged = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /**
     * In this object, only saveGroupPins emits here, and it does so after the pins attribute has
     * been written.
     */
    val groupChanged: SharedFlow<String> = _groupChanged.asSharedFlow()

    /**
     * SupervisorJob keeps one failing launched coroutine from cancelling the others.
     * Main.immediate runs each launch on the main thread, and starts it at once when the caller is
     * already there, so callbacks passed to applyAddFriend, respondFriendApplication and
     * removeFromBlacklist are called on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * 0 means init has not run yet. init compares against this to skip a repeat call and to add
     * the message listener only once.
     */
    private var initializedAppId = 0

    /**
     * Handed to initSDK. Its callbacks are the only writers of the connection state in this
     * object.
     */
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

        // The SDK callback cannot suspend, so the refresh is launched in scope and runs on the
        // main thread.
        override fun onUserSigExpired() {
            scope.launch { refreshAfterUserSigExpired() }
        }
    }

    /**
     * Registered with the message manager only on the first init.
     */
    private val messageListener = object : V2TIMAdvancedMsgListener() {
        override fun onRecvNewMessage(msg: V2TIMMessage?) {
            // A null message is ignored and does not fire the change signal.
            msg ?: return
            _incomingMessage.tryEmit(msg)
            // The conversation signal goes out after every new message, so list collectors hear of
            // it even when nobody collects incomingMessage.
            notifyConversationsChanged()
        }

        override fun onRecvMessageRevoked(msgID: String?) {
            msgID ?: return
            _revokedMessages.tryEmit(msgID)
            // A revocation changes the last-message preview, so the conversation list is signalled
            // as well.
            notifyConversationsChanged()
        }

        override fun onRecvC2CReadReceipt(receiptList: MutableList<V2TIMMessageReceipt>?) {
            // true marks one-to-one receipts.
            _readReceipts.tryEmit(receiptList.orEmpty() to true)
        }

        override fun onRecvMessageReadReceipts(receiptList: MutableList<V2TIMMessageReceipt>?) {
            // false marks group receipts.
            _readReceipts.tryEmit(receiptList.orEmpty() to false)
        }
    }

    /** Initialises the SDK once per app id; later calls with the same id do nothing. */
    fun init(context: Context, sdkAppId: Int) {
        // Example: init(ctx, 1400) followed by init(ctx, 1400) returns here the second time. A
        // call with a different id goes on and initialises the SDK again.
        if (initializedAppId == sdkAppId) return
        V2TIMManager.getInstance().initSDK(context.applicationContext, sdkAppId, V2TIMSDKConfig(), sdkListener)
        // The listener is added only while initializedAppId is still 0. A later init with another
        // app id therefore does not register it a second time, which would emit each message
        // twice.
        if (initializedAppId == 0) V2TIMManager.getMessageManager().addAdvancedMsgListener(messageListener)
        // Recorded only after initSDK returns, so a throw from initSDK leaves the next call free
        // to try again.
        initializedAppId = sdkAppId
    }

    /**
     * Suspends until LoginCallback resumes cont. Cancelling the waiting coroutine ends the wait
     * but does not call off the SDK request; the same holds for every suspendCancellableCoroutine
     * wrapper in this object.
     */
    suspend fun login(userId: String, userSig: String): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getInstance().login(userId, userSig, LoginCallback(cont))
    }

    suspend fun logout(): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getInstance().logout(LogoutCallback(cont))
    }

    /**
     * tryEmit on a one-slot drop-oldest flow always succeeds. Several calls before a slow
     * subscriber collects therefore merge into one pending signal for it.
     */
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
        // A non-blank groupID decides the branch. For example, groupID "g1" looks up the
        // conversation "group_g1", while a blank groupID asks for the receive option of
        // msg.userID.
        val groupId = msg.groupID
        return if (!groupId.isNullOrBlank()) {
            // IsGroupMutedCallback resumes with the answer read from the group conversation.
            suspendCancellableCoroutine { cont ->
                V2TIMManager.getConversationManager().getConversation("group_$groupId", IsGroupMutedCallback(cont))
            }
        } else {
            // This uses the same one-to-one lookup and callback as isC2CMuted.
            suspendCancellableCoroutine { cont ->
                V2TIMManager.getMessageManager().getC2CReceiveMessageOpt(listOf(msg.userID), IsC2CMutedCallback(cont))
            }
        }
    }

    /** One line of text for a message, as lists and notifications show it. */
    fun messagePreview(msg: V2TIMMessage): String = if (isRevokedMessage(msg)) revokedTipText(msg) else when (msg.elemType) {
        // A text message with no text element previews as an empty string.
        V2TIMMessage.V2TIM_ELEM_TYPE_TEXT -> msg.textElem?.text.orEmpty()
        V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> "[图片]"
        V2TIMMessage.V2TIM_ELEM_TYPE_SOUND -> "[语音]"
        V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> "[视频]"
        // The trim removes the trailing space when the file name is missing, which leaves just
        // "[文件]".
        V2TIMMessage.V2TIM_ELEM_TYPE_FILE -> "[文件] ${msg.fileElem?.fileName.orEmpty()}".trim()
        V2TIMMessage.V2TIM_ELEM_TYPE_MERGER -> "[聊天记录]"
        V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS -> "[群提示]"
        // Custom data is tried in order: call signaling, then a run share, then a personal card,
        // then a group card, and the first match wins. For example, data
        // {"businessID":"contact_card","name":"A"} gives "[个人名片] A". Data that matches none of
        // these gives "[自定义消息]".
        V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM ->
            LinLanRtcSignalingPayload.parseFromMessage(msg)?.displayText(msg.isSelf)
                ?: RunShare.parse(msg.customElem?.data?.let { String(it, Charsets.UTF_8) })?.let { "[运动打卡] ${it.summary}" }
                ?: contactCardOf(msg)?.let { "[个人名片] ${it.second}" } ?: groupCardOf(msg)?.let { "[群名片] ${it.second}" } ?: "[自定义消息]"
        else -> "[消息]"
    }

    /**
     * Example: code 1234 with a null desc gives "发送失败(1234): ".
     */
    fun formatImSendError(code: Int, desc: String?): String = "发送失败($code): ${desc.orEmpty()}"

    /** Sends the finished call's record to the peer as a custom message carrying the payload. */
    suspend fun sendRtcCallRecord(peerUserId: String, payload: LinLanRtcSignalingPayload): V2TIMMessage {
        // The data is the payload JSON in UTF-8, and the description is the sender-side text,
        // displayText(true). The extension is null.
        val message = V2TIMManager.getMessageManager().createCustomMessage(
            payload.toJson().toByteArray(Charsets.UTF_8),
            payload.displayText(true),
            null,
        )
        // Sent one-to-one to peerUserId: groupID is null, priority 0, not online-only, no offline
        // push info, and the progress callback does nothing. Unlike send, this does not fire
        // conversationsChanged.
        return suspendCancellableCoroutine { cont ->
            V2TIMManager.getMessageManager().sendMessage(
                message, peerUserId, null, 0, false, null, SendCreatedCallback({}, cont, message),
            )
        }
    }

    /** Sends a run card to a friend (c2cUserID) or a group (groupID) as a custom message. */
    suspend fun sendRunCard(share: RunShare, c2cUserID: String?, groupID: String?): V2TIMMessage {
        // The card's summary becomes the custom message's description.
        val message = V2TIMManager.getMessageManager().createCustomMessage(share.toJson().toByteArray(Charsets.UTF_8), share.summary, null)
        // Exactly one of c2cUserID or groupID is expected to pick the target; the blanks are
        // passed through unchanged. Like sendRtcCallRecord, this skips conversationsChanged.
        return suspendCancellableCoroutine { cont ->
            V2TIMManager.getMessageManager().sendMessage(message, c2cUserID, groupID, 0, false, null, SendCreatedCallback({}, cont, message))
        }
    }

    // ---- conversations ----

    suspend fun fetchConversationPage(nextSeq: Long, count: Int): ConversationPage = suspendCancellableCoroutine { cont ->
        V2TIMManager.getConversationManager().getConversationList(nextSeq, count, FetchConversationPageCallback(cont))
    }

    /**
     * Resumes with the total unread count across all conversations, as TotalUnreadCountCallback
     * reports it.
     */
    suspend fun fetchTotalUnreadCount(): Long = suspendCancellableCoroutine { cont ->
        V2TIMManager.getConversationManager().getTotalUnreadMessageCount(TotalUnreadCountCallback(cont))
    }

    /**
     * conversationId takes the "c2c_…" or "group_…" form that conversationIdOf builds.
     */
    suspend fun pinConversation(conversationId: String, pinned: Boolean): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getConversationManager().pinConversation(conversationId, pinned, PinConversationCallback(cont))
    }

    /**
     * Reads the conversation and lets IsConversationPinnedCallback turn it into a flag.
     */
    suspend fun isConversationPinned(conversationId: String): Boolean = suspendCancellableCoroutine { cont ->
        V2TIMManager.getConversationManager().getConversation(conversationId, IsConversationPinnedCallback(cont))
    }

    /**
     * No change signal is fired here; the caller has to refresh the list itself.
     */
    suspend fun deleteConversation(conversationId: String): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getConversationManager().deleteConversation(conversationId, DeleteConversationCallback(cont))
    }

    /** Do-not-disturb for a one-to-one chat: receive option 2 when muted, 0 otherwise. */
    suspend fun setC2CMute(userId: String, mute: Boolean): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getMessageManager().setC2CReceiveMessageOpt(listOf(userId), if (mute) 2 else 0, SetC2CMuteCallback(cont))
    }

    /**
     * Uses the same callback as the one-to-one branch of isMessageMuted.
     */
    suspend fun isC2CMuted(userId: String): Boolean = suspendCancellableCoroutine { cont ->
        V2TIMManager.getMessageManager().getC2CReceiveMessageOpt(listOf(userId), IsC2CMutedCallback(cont))
    }

    // ---- users and friends ----

    /** Copies the fields given (null = unchanged) to the IM self profile; an IM error is ignored. */
    suspend fun syncSelfProfile(nickname: String?, faceUrl: String?, friendVerify: Int? = null): Unit =
        suspendCancellableCoroutine { cont ->
            val info = V2TIMUserFullInfo()
            // Only the non-null arguments are set on the blank info, so a null leaves the server's
            // value alone.
            nickname?.let(info::setNickname)
            faceUrl?.let(info::setFaceUrl)
            // friendVerify goes into the profile's allowType, the rule that decides how others may
            // add this user.
            friendVerify?.let(info::setAllowType)
            V2TIMManager.getInstance().setSelfInfo(info, SyncSelfProfileCallback(cont))
        }

    /**
     * Asks for a one-element user list; FetchUserBriefCallback builds the UserBrief or null from
     * the reply.
     */
    suspend fun fetchUserBrief(userId: String): UserBrief? = suspendCancellableCoroutine { cont ->
        V2TIMManager.getInstance().getUsersInfo(listOf(userId), FetchUserBriefCallback(cont))
    }

    /**
     * FetchFriendListCallback resumes with the list of friend infos.
     */
    suspend fun fetchFriendList(): List<V2TIMFriendInfo> = suspendCancellableCoroutine { cont ->
        V2TIMManager.getFriendshipManager().getFriendList(FetchFriendListCallback(cont))
    }

    /**
     * Fallbacks run in order: a blank nickname becomes the userID, and a blank remark becomes that
     * nickname. For example, remark "", nickname "" and userID "u1" make both nickname and
     * displayName "u1". phone is always null here. The list is ordered by
     * SelectableContactComparator.
     */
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
        }.sortedWith(SelectableContactComparator())

    /** Sends a friend request (or adds directly where the other side allows it). */
    suspend fun addFriend(userId: String, hello: String? = null): AddFriendOutcome {
        // A null hello leaves the add wording unset; an empty string is still set.
        val application = V2TIMFriendAddApplication(userId)
        if (hello != null) application.setAddWording(hello)
        // AddFriendOutcomeCallback resumes with one of the three outcomes.
        val outcome: AddFriendOutcome = suspendCancellableCoroutine { cont ->
            V2TIMManager.getFriendshipManager().addFriend(application, AddFriendOutcomeCallback(cont))
        }
        // The signal fires only after the request has returned; if the callback resumes with an
        // exception, execution never gets here.
        notifyFriendsChanged()
        return outcome
    }

    fun applyAddFriend(userId: String, hello: String, callback: (Result<AddFriendOutcome>) -> Unit) {
        // A callback-style wrapper for callers that are not coroutines. runCatching turns any
        // failure, cancellation included, into a failed Result, and the callback runs on the main
        // thread.
        scope.launch { callback(runCatching { addFriend(userId, hello) }) }
    }

    /**
     * FetchIncomingFriendApplicationsCallback resumes with the applications.
     */
    suspend fun fetchIncomingFriendApplications(): List<V2TIMFriendApplication> = suspendCancellableCoroutine { cont ->
        V2TIMManager.getFriendshipManager().getFriendApplicationList(FetchIncomingFriendApplicationsCallback(cont))
    }

    /**
     * AGREE_AND_ADD accepts the request and adds the requester back, so the friendship ends up
     * two-way.
     */
    suspend fun acceptFriendApplication(app: V2TIMFriendApplication) {
        suspendCancellableCoroutine<Unit> { cont ->
            V2TIMManager.getFriendshipManager().acceptFriendApplication(
                app, V2TIMFriendshipManager.V2TIM_FRIEND_ACCEPT_AGREE_AND_ADD, AcceptFriendApplicationCallback(cont),
            )
        }
        // Friends are signalled only after the accept has completed.
        notifyFriendsChanged()
    }

    /**
     * Refuses the application; friendsChanged follows once the refusal completes.
     */
    suspend fun rejectFriendApplication(app: V2TIMFriendApplication) {
        suspendCancellableCoroutine<Unit> { cont ->
            V2TIMManager.getFriendshipManager().refuseFriendApplication(app, RejectFriendApplicationCallback(cont))
        }
        notifyFriendsChanged()
    }

    /**
     * Picks accept or reject and reports the Result to the callback on the main thread.
     */
    fun respondFriendApplication(app: V2TIMFriendApplication, accept: Boolean, callback: (Result<Unit>) -> Unit) {
        scope.launch {
            callback(runCatching { if (accept) acceptFriendApplication(app) else rejectFriendApplication(app) })
        }
    }

    /**
     * Only userID and friendRemark are set on the info, so setFriendInfo changes just the remark.
     */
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

    /**
     * FetchBlackListCallback resumes with the blocked users' infos.
     */
    suspend fun fetchBlackList(): List<V2TIMFriendInfo> = suspendCancellableCoroutine { cont ->
        V2TIMManager.getFriendshipManager().getBlackList(FetchBlackListCallback(cont))
    }

    /**
     * Blocks one user through the batch call with a one-element list.
     */
    suspend fun addToBlackList(userId: String): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getFriendshipManager().addToBlackList(listOf(userId), AddToBlackListCallback(cont))
    }

    /**
     * Callback-style; any failure reaches the callback as a failed Result on the main thread.
     */
    fun removeFromBlacklist(userId: String, callback: (Result<Unit>) -> Unit) {
        scope.launch {
            callback(runCatching {
                // Unblocks through a one-element list; nothing is signalled afterwards.
                suspendCancellableCoroutine<Unit> { cont ->
                    V2TIMManager.getFriendshipManager().deleteFromBlackList(listOf(userId), RemoveFromBlackListCallback(cont))
                }
            })
        }
    }

    // ---- groups ----

    /** Creates a public group with the given friends in it; returns its groupID. */
    suspend fun createGroup(name: String, memberIds: List<String>): String {
        // The type is always "Public", whatever the caller needs.
        val info = V2TIMGroupInfo()
        info.groupType = "Public"
        info.groupName = name
        // Each ID becomes a member info that carries only its userID; an empty list creates the
        // group with no invited members.
        val members = memberIds.map { id -> V2TIMCreateGroupMemberInfo().apply { setUserID(id) } }
        // CreatePublicGroupCallback resumes with the new groupID.
        val groupId: String = suspendCancellableCoroutine { cont ->
            V2TIMManager.getGroupManager().createGroup(info, members, CreatePublicGroupCallback(cont))
        }
        // The new group shows up as a conversation, so the list is signalled before the ID is
        // returned.
        notifyConversationsChanged()
        return groupId
    }

    /**
     * FetchJoinedGroupListCallback resumes with the groups this account is in.
     */
    suspend fun fetchJoinedGroups(): List<V2TIMGroupInfo> = suspendCancellableCoroutine { cont ->
        V2TIMManager.getGroupManager().getJoinedGroupList(FetchJoinedGroupListCallback(cont))
    }

    /**
     * Example: code 1234 with desc "x" gives "创建群失败(1234): x".
     */
    fun formatImCreateGroupError(code: Int, desc: String?): String = "创建群失败($code): ${desc.orEmpty()}"

    /**
     * Filter 0 asks for members of every role. nextSeq 0 starts from the first page, and the
     * returned nextSeq 0 marks the last.
     */
    suspend fun fetchGroupMemberPage(groupId: String, nextSeq: Long): GroupMemberPage = suspendCancellableCoroutine { cont ->
        V2TIMManager.getGroupManager().getGroupMemberList(groupId, 0, nextSeq, FetchGroupMemberPageCallback(cont))
    }

    /** The group as the signed-in account sees it (its role, do-not-disturb), or null. */
    suspend fun fetchGroupInfo(groupId: String): V2TIMGroupInfo? = suspendCancellableCoroutine { cont ->
        V2TIMManager.getGroupManager().getGroupsInfo(listOf(groupId), FetchGroupInfoCallback(cont))
    }

    /** Changes the fields set on [info]. */
    suspend fun setGroupInfo(info: V2TIMGroupInfo): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getGroupManager().setGroupInfo(info, SetGroupInfoCallback(cont))
    }

    /**
     * The member info carries only the signed-in user's ID and the new name card, so nothing else
     * about the member changes.
     */
    suspend fun setSelfGroupNameCard(groupId: String, nameCard: String): Unit = suspendCancellableCoroutine { cont ->
        val self = V2TIMGroupMemberFullInfo().apply {
            setUserID(V2TIMManager.getInstance().loginUser)
            setNameCard(nameCard)
        }
        V2TIMManager.getGroupManager().setGroupMemberInfo(groupId, self, SetSelfGroupNameCardCallback(cont))
    }

    /**
     * Returns the text it was given, not a value read back from the server.
     */
    suspend fun updateGroupNotice(groupId: String, text: String): String {
        // Only groupID and notification are set, so setGroupInfo changes just the notice.
        setGroupInfo(V2TIMGroupInfo().apply { groupID = groupId; notification = text })
        return text
    }

    /**
     * Uses the same options as setC2CMute: 2 when muted, 0 otherwise.
     */
    suspend fun setGroupMute(groupId: String, mute: Boolean): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getMessageManager().setGroupReceiveMessageOpt(groupId, if (mute) 2 else 0, SetGroupMuteCallback(cont))
    }

    /**
     * InviteUsersToGroupBatchCallback decides how the per-user results turn into success or
     * failure.
     */
    suspend fun inviteUsersToGroup(groupId: String, userIds: List<String>): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getGroupManager().inviteUserToGroup(groupId, userIds, InviteUsersToGroupBatchCallback(cont))
    }

    /**
     * Example: code 1234 with desc null gives "邀请失败(1234): ".
     */
    fun formatImInviteError(code: Int, desc: String?): String = "邀请失败($code): ${desc.orEmpty()}"

    /**
     * The kick reason is always the empty string.
     */
    suspend fun kickGroupMembers(groupId: String, userIds: List<String>): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getGroupManager().kickGroupMember(groupId, userIds, "", KickGroupMemberCallback(cont))
    }

    /**
     * Leaves the group as the signed-in user.
     */
    suspend fun quitGroup(groupId: String): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getInstance().quitGroup(groupId, QuitGroupCallback(cont))
    }

    /**
     * Dismissal ends the group for every member, not just this account.
     */
    suspend fun dismissGroup(groupId: String): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getInstance().dismissGroup(groupId, DismissGroupCallback(cont))
    }

    /** seconds = 0 lifts the mute. */
    suspend fun muteGroupMember(groupId: String, userId: String, seconds: Int): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getGroupManager().muteGroupMember(groupId, userId, seconds, MuteGroupMemberCallback(cont))
    }

    /**
     * Only groupID and isAllMuted are set, so the other group fields stay as they are.
     */
    suspend fun muteAllGroupMembers(groupId: String, mute: Boolean): Unit = suspendCancellableCoroutine { cont ->
        val info = V2TIMGroupInfo().apply { groupID = groupId; isAllMuted = mute }
        V2TIMManager.getGroupManager().setGroupInfo(info, MuteAllGroupMembersCallback(cont))
    }

    /** role: 300 admin, 200 member. */
    suspend fun setGroupMemberRole(groupId: String, userId: String, role: Int): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getGroupManager().setGroupMemberRole(groupId, userId, role, SetGroupMemberRoleCallback(cont))
    }

    /** userID → role (200 member, 300 admin, 400 owner) of every member of the group. */
    suspend fun fetchGroupMemberRoleMap(groupId: String): Map<String, Int> {
        // Later pages overwrite earlier entries for the same userID.
        val roles = mutableMapOf<String, Int>()
        var seq = 0L
        // Runs at least once from seq 0 and stops when a page returns nextSeq 0. For example, seq
        // 0 returns nextSeq 50, and seq 50 returns 0, so there are two calls.
        do {
            val page = fetchGroupMemberPage(groupId, seq)
            page.members.forEach { roles[it.userID] = it.role }
            seq = page.nextSeq
        } while (seq != 0L)
        return roles
    }

    /** Why the signed-in account may not speak in the group now, or null when it may. */
    suspend fun groupSendBlockReason(groupId: String): String? {
        // The signed-in user's ID, matched against each page's members.
        val self = V2TIMManager.getInstance().loginUser
        var seq = 0L
        do {
            val page = fetchGroupMemberPage(groupId, seq)
            // Stops at the first page that contains this account and returns the answer from
            // there, without reading further pages.
            page.members.firstOrNull { it.userID == self }?.let { me ->
                return when {
                    // muteUntil is compared in seconds. For example, muteUntil 1000 with now 900
                    // means the account is still muted.
                    me.muteUntil > System.currentTimeMillis() / 1000 -> "你已被禁言"
                    // Owners and admins may still speak under a group-wide mute. Group info is
                    // fetched only for a member who is not personally muted.
                    !canManageGroup(me.role) && fetchGroupInfo(groupId)?.isAllMuted == true -> "全员禁言中"
                    else -> null
                }
            }
            seq = page.nextSeq
        } while (seq != 0L)
        // The account was not found on any page.
        return "你已不在该群聊中"
    }

    /**
     * Admin and owner count as managers; a plain member does not.
     */
    fun canManageGroup(role: Int): Boolean =
        role == V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN || role == V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER

    /** A member's profile opens when the group allows it, or for the group's managers. */
    fun canViewMemberProfile(access: Boolean, role: Int): Boolean = access || canManageGroup(role)

    /**
     * The SDK call takes an ArrayList, so the keys are copied into one.
     */
    suspend fun getGroupAttributes(groupId: String, keys: List<String>): Map<String, String> = suspendCancellableCoroutine { cont ->
        V2TIMManager.getGroupManager().getGroupAttributes(groupId, ArrayList(keys), GetGroupAttributesCallback(cont))
    }

    /**
     * The attributes are copied into a HashMap for the SDK. The callback also receives groupId and
     * attrs.
     */
    suspend fun setGroupAttributes(groupId: String, attrs: Map<String, String>): Unit = suspendCancellableCoroutine { cont ->
        V2TIMManager.getGroupManager().setGroupAttributes(groupId, HashMap(attrs), SetGroupAttributesCallback(cont, groupId, attrs))
    }

    /** A group's pinned messages, newest pin first, kept in the group attribute [GROUP_PINS_KEY]. */
    suspend fun fetchGroupPinnedMessages(groupId: String): List<PinnedMessage> {
        // A missing attribute gives an empty list.
        val raw = getGroupAttributes(groupId, listOf(GROUP_PINS_KEY))[GROUP_PINS_KEY] ?: return emptyList()
        // JSON that cannot be parsed gives an empty list instead of an error.
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        // Entries that are not objects are skipped. A missing msgId reads as "" and is then
        // filtered out, while summary and sender default to "".
        return (0 until array.length()).mapNotNull { i ->
            array.optJSONObject(i)?.let { PinnedMessage(it.optString("msgId"), it.optString("summary"), it.optString("sender")) }
        }.filter { it.msgId.isNotBlank() }
    }

    /**
     * Rewrites the whole array, in list order, over the single attribute key.
     */
    private suspend fun saveGroupPins(groupId: String, pins: List<PinnedMessage>) {
        val array = JSONArray()
        pins.forEach { array.put(JSONObject().put("msgId", it.msgId).put("summary", it.summary).put("sender", it.sender)) }
        setGroupAttributes(groupId, mapOf(GROUP_PINS_KEY to array.toString()))
        // The signal goes out only after setGroupAttributes has returned normally.
        _groupChanged.tryEmit(groupId)
    }

    /**
     * A read-modify-write: the current pins are read first, and the new one is put in front so the
     * list stays newest first.
     */
    suspend fun addGroupPinnedMessage(groupId: String, pin: PinnedMessage) {
        val pins = fetchGroupPinnedMessages(groupId)
        // A msgId that is already pinned causes no write and no signal.
        if (pins.none { it.msgId == pin.msgId }) saveGroupPins(groupId, listOf(pin) + pins)
    }

    /**
     * Writes and signals even when no pin had this msgId.
     */
    suspend fun removeGroupPinnedMessage(groupId: String, msgId: String) {
        saveGroupPins(groupId, fetchGroupPinnedMessages(groupId).filterNot { it.msgId == msgId })
    }

    // ---- messages ----

    private const val GROUP_PINS_KEY = "pinned_messages"
    /**
     * 120 seconds, the two-minute window that canRevokeMessage checks against.
     */
    private const val REVOKE_WINDOW_SECONDS = 120L

    /**
     * Both the kind and the ID must agree. For example, a message with groupID "g", checked
     * against "group_g" with isGroup true, matches; the same message checked with isGroup false
     * does not.
     */
    fun belongsToConversation(msg: V2TIMMessage, conversationId: String, isGroup: Boolean): Boolean =
        isGroup == !msg.groupID.isNullOrBlank() && conversationIdOf(msg) == conversationId

    /** Reads the conversation up to now: its unread count goes, the senders get read receipts. */
    suspend fun markConversationRead(conversationId: String, messages: List<V2TIMMessage>) {
        // Timestamp 0 and sequence 0 clear the unread count up to the newest message.
        suspendCancellableCoroutine<Unit> { cont ->
            V2TIMManager.getConversationManager().cleanConversationUnreadMessageCount(conversationId, 0, 0, MarkConversationReadCallback(cont))
        }
        // Receipts go only to other people's messages, since none are owed for one's own.
        val incoming = messages.filter { !it.isSelf }
        // ReadReceiptsCallback carries no continuation, so the receipts are not awaited and their
        // failure does not reach the caller.
        if (incoming.isNotEmpty()) V2TIMManager.getMessageManager().sendMessageReadReceipts(incoming, ReadReceiptsCallback())
    }

    /** Up to count messages older than [last] (newest history when null), oldest first. */
    suspend fun fetchHistory(conversationId: String, count: Int, last: V2TIMMessage?): List<V2TIMMessage> {
        // With last as null, the page starts from the newest message.
        val page: List<V2TIMMessage> = suspendCancellableCoroutine { cont ->
            val peer = conversationId.substringAfter('_')
            // The prefix picks the group or the one-to-one history call; any ID without "group_"
            // is treated as one-to-one.
            if (conversationId.startsWith("group_")) {
                V2TIMManager.getMessageManager().getGroupHistoryMessageList(peer, count, last, FetchHistoryCallback(cont))
            } else {
                V2TIMManager.getMessageManager().getC2CHistoryMessageList(peer, count, last, FetchHistoryCallback(cont))
            }
        }
        // The SDK page is reversed before it is returned.
        return page.reversed()
    }

    /**
     * FindMessagesCallback resumes with whichever of the IDs the SDK finds.
     */
    suspend fun findMessages(ids: List<String>): List<V2TIMMessage> = suspendCancellableCoroutine { cont ->
        V2TIMManager.getMessageManager().findMessages(ids, FindMessagesCallback(cont))
    }

    /**
     * Resumes with the receipts that FetchReadReceiptsCallback collects.
     */
    suspend fun fetchReadReceipts(messages: List<V2TIMMessage>): List<V2TIMMessageReceipt> = suspendCancellableCoroutine { cont ->
        V2TIMManager.getMessageManager().getMessageReadReceipts(messages, FetchReadReceiptsCallback(cont))
    }

    /** The sender as a chat shows it: group name card, then remark, then nickname, then the ID. */
    fun displayNameOfMessage(msg: V2TIMMessage): String = LinLanQuoteHelper.senderName(msg)

    /**
     * A text message copies its raw text; any other type copies its preview line, such as "[图片]".
     */
    fun copyableText(msg: V2TIMMessage): String =
        if (msg.elemType == V2TIMMessage.V2TIM_ELEM_TYPE_TEXT) msg.textElem?.text.orEmpty() else messagePreview(msg)

    /**
     * Only messages that were sent successfully qualify, and never group tips or call signaling.
     */
    fun canForwardMessage(msg: V2TIMMessage): Boolean =
        msg.status == V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC && !isGroupTipsMessage(msg) &&
            LinLanRtcSignalingPayload.parseFromMessage(msg) == null

    /**
     * Own messages may be revoked within two minutes of sending; in a group the owner and admins
     * may revoke at any time the messages of members ranked below them.
     */
    fun canRevokeMessage(
        msg: V2TIMMessage,
        roleOfSelf: Int,
        roleOfSender: Int,
        nowSeconds: Long = System.currentTimeMillis() / 1000,
    ): Boolean {
        // Failed, sending or already revoked messages can never be revoked.
        if (msg.status != V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC) return false
        // Roles are compared as numbers. For example, an owner (400) revoking an admin's (300)
        // message passes, while one admin revoking another (300 against 300) falls through to the
        // own-message check.
        if (!msg.groupID.isNullOrBlank() && canManageGroup(roleOfSelf) && roleOfSelf > roleOfSender) return true
        // timestamp is in seconds. For example, a message sent at 1000 can be revoked until 1120
        // (120 ≤ 120) but not at 1121.
        return msg.isSelf && nowSeconds - msg.timestamp <= REVOKE_WINDOW_SECONDS
    }

    /**
     * Only the local-revoked status counts; the revocation stream does not change this flag.
     */
    fun isRevokedMessage(msg: V2TIMMessage): Boolean = msg.status == V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED

    /**
     * Other people's revocations name the sender with the same fallback order that
     * displayNameOfMessage uses.
     */
    fun revokedTipText(msg: V2TIMMessage): String =
        if (msg.isSelf) "你撤回了一条消息" else "\"${displayNameOfMessage(msg)}\"撤回了一条消息"

    /** Revoked call signaling leaves no tip. */
    fun shouldSilentlyHideRevokedMessage(msg: V2TIMMessage): Boolean =
        isRevokedMessage(msg) && LinLanRtcSignalingPayload.parseFromMessage(msg) != null

    /**
     * Messages that are not signaling are never hidden by this check.
     */
    fun shouldHideRtcSignalingInChat(msg: V2TIMMessage): Boolean =
        LinLanRtcSignalingPayload.parseFromMessage(msg)?.let { LinLanRtcSignalingPayload.shouldHideInChat(it) } ?: false

    /**
     * Reads businessID from the custom data as JSON. Data that is not JSON gives null, and a
     * missing key gives "".
     */
    private fun customBusinessId(msg: V2TIMMessage): String? =
        msg.customElem?.data?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)).optString("businessID") }.getOrNull() }

    /**
     * A message with no custom data never matches.
     */
    fun isGroupCreateTipMessage(msg: V2TIMMessage): Boolean = customBusinessId(msg) == "group_create"

    /**
     * The custom description is preferred; the fixed text is used only when it is null.
     */
    fun groupCreateTipText(msg: V2TIMMessage): String = msg.customElem?.description ?: "群聊已创建"

    fun isFriendGreetingTipMessage(msg: V2TIMMessage): Boolean = customBusinessId(msg) == "friend_greeting"

    /**
     * As with group creation, the description wins and the fixed text is used only when it is
     * null.
     */
    fun friendGreetingTipText(msg: V2TIMMessage): String = msg.customElem?.description ?: "你们已成为好友，可以开始聊天了"

    fun isGroupTipsMessage(msg: V2TIMMessage): Boolean = msg.elemType == V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS

    /**
     * Group tips show the same fixed preview that messagePreview gives them.
     */
    fun groupTipsTipText(msg: V2TIMMessage): String = messagePreview(msg)

    fun shouldShowGroupTipsInChat(msg: V2TIMMessage): Boolean = isGroupTipsMessage(msg)

    /**
     * Goes by the extension after the last dot, ignoring case. For example, "a.JPG" matches, while
     * "photo" (no dot, so an empty extension) does not.
     */
    fun isImageFileName(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic")

    /**
     * Example: 512 of 2048 bytes gives 25. A total of 0 or below gives 0 instead of dividing by
     * zero, and coerceIn caps the result at 100 if current runs past total.
     */
    fun downloadPercent(p: V2TIMElem.V2ProgressInfo): Int =
        if (p.totalSize <= 0) 0 else (p.currentSize * 100 / p.totalSize).toInt().coerceIn(0, 100)

    /** Sends a created message; onProgress hears the upload in percent. */
    private suspend fun send(message: V2TIMMessage, receiver: String?, groupId: String?, onProgress: (Int) -> Unit): V2TIMMessage {
        // Blank IDs become null, so the SDK routes the message by whichever of receiver or groupId
        // is really set.
        val sent: V2TIMMessage = suspendCancellableCoroutine { cont ->
            V2TIMManager.getMessageManager().sendMessage(
                message, receiver?.takeIf { it.isNotBlank() }, groupId?.takeIf { it.isNotBlank() }, 0, false, null,
                SendCreatedCallback(onProgress, cont, message),
            )
        }
        // Every send through this path signals the conversation list, which covers text, media,
        // forwards and cards.
        notifyConversationsChanged()
        return sent
    }

    /** cloudCustomData is set on the message (a quote); atIds the members it @-mentions in a group. */
    suspend fun sendTextMessage(
        text: String,
        receiver: String?,
        groupId: String?,
        cloudCustomData: String? = null,
        atIds: List<String> = emptyList(),
    ): V2TIMMessage {
        val manager = V2TIMManager.getMessageManager()
        // An @-message is built only for a group with at least one mention; otherwise plain text
        // is sent, even when atIds is not empty.
        val message = if (atIds.isNotEmpty() && !groupId.isNullOrBlank()) manager.createTextAtMessage(text, atIds) else manager.createTextMessage(text)
        // A blank cloudCustomData is left off the message.
        if (!cloudCustomData.isNullOrBlank()) message.cloudCustomData = cloudCustomData
        return send(message, receiver, groupId) {}
    }

    /** onPrepared gets the created message before the upload starts (for an optimistic bubble). */
    private suspend fun sendMedia(
        message: V2TIMMessage, receiver: String, groupId: String, onPrepared: (V2TIMMessage) -> Unit, onProgress: (Int) -> Unit,
    ): V2TIMMessage {
        // onPrepared runs synchronously before the upload begins, so the caller already holds the
        // message whose status and progress will change.
        onPrepared(message)
        return send(message, receiver, groupId, onProgress)
    }

    /**
     * Each media sender only builds its SDK message and hands it to sendMedia.
     */
    suspend fun sendImageMessage(
        localPath: String, receiver: String, groupId: String, onPrepared: (V2TIMMessage) -> Unit, onProgress: (Int) -> Unit,
    ): V2TIMMessage = sendMedia(V2TIMManager.getMessageManager().createImageMessage(localPath), receiver, groupId, onPrepared, onProgress)

    suspend fun sendFileMessage(
        path: String, name: String, receiver: String, groupId: String, onPrepared: (V2TIMMessage) -> Unit, onProgress: (Int) -> Unit,
    ): V2TIMMessage = sendMedia(V2TIMManager.getMessageManager().createFileMessage(path, name), receiver, groupId, onPrepared, onProgress)

    suspend fun sendVideoMessage(
        localPath: String, extName: String, durationSec: Int, posterPath: String, receiver: String, groupId: String,
        onPrepared: (V2TIMMessage) -> Unit, onProgress: (Int) -> Unit,
    ): V2TIMMessage = sendMedia(
        V2TIMManager.getMessageManager().createVideoMessage(localPath, extName, durationSec, posterPath), receiver, groupId, onPrepared, onProgress,
    )

    suspend fun sendSoundMessage(
        path: String, durationSec: Int, receiver: String, groupId: String, onPrepared: (V2TIMMessage) -> Unit, onProgress: (Int) -> Unit,
    ): V2TIMMessage = sendMedia(V2TIMManager.getMessageManager().createSoundMessage(path, durationSec), receiver, groupId, onPrepared, onProgress)

    /** Sends a failed message again to where it was meant to go. */
    suspend fun retrySendMessage(msg: V2TIMMessage, onProgress: (Int) -> Unit): V2TIMMessage =
        send(msg, msg.userID, msg.groupID, onProgress)

    /**
     * A failed revoke throws from here, so the list signal goes out only after a successful one.
     */
    suspend fun revokeMessage(msg: V2TIMMessage) {
        suspendCancellableCoroutine<Unit> { cont -> V2TIMManager.getMessageManager().revokeMessage(msg, RevokeMessageCallback(cont)) }
        notifyConversationsChanged()
    }

    /** Where a message's files are kept once downloaded: the cache, named by their key. */
    private fun cacheFile(context: Context, key: String?, name: String): File =
        File(File(context.cacheDir, "im_files").apply { mkdirs() }, "${key.orEmpty()}_$name")

    /** The sender's own file when it is still there. */
    private fun ownFile(msg: V2TIMMessage, path: String?): String? =
        path?.takeIf { msg.isSelf && it.isNotBlank() && File(it).exists() }

    /**
     * The order is: the sender's own local file, then an earlier download in the cache, then a new
     * download.
     */
    suspend fun resolveImageLocal(context: Context, msg: V2TIMMessage, onProgress: (Int) -> Unit): String? {
        val elem = msg.imageElem ?: return null
        ownFile(msg, elem.path)?.let { return it }
        // Only the first entry of imageList is downloaded.
        val image = elem.imageList.firstOrNull() ?: return null
        // For example, uuid "abc" caches to im_files/abc_image. A null uuid gives "_image", which
        // every such image would share.
        val out = cacheFile(context, image.uuid, "image")
        if (out.exists()) return out.absolutePath
        return suspendCancellableCoroutine { cont ->
            image.downloadImage(out.absolutePath, ResolveImageLocalDownloadCallback(onProgress, cont, out, image))
        }
    }

    /**
     * The video and its poster share the videoUUID key but use different names, "video.mp4" and
     * "poster.jpg", so their cache files do not clash.
     */
    suspend fun resolveVideoPlayable(context: Context, msg: V2TIMMessage, onProgress: (Int) -> Unit = {}): String? {
        val elem = msg.videoElem ?: return null
        ownFile(msg, elem.videoPath)?.let { return it }
        val out = cacheFile(context, elem.videoUUID, "video.mp4")
        if (out.exists()) return out.absolutePath
        return suspendCancellableCoroutine { cont ->
            elem.downloadVideo(out.absolutePath, VideoDownloadCallback(onProgress, cont, out, elem))
        }
    }

    /** The video's poster as a local file, for its bubble. */
    suspend fun resolveVideoSnapshot(context: Context, msg: V2TIMMessage): String? {
        val elem = msg.videoElem ?: return null
        ownFile(msg, elem.snapshotPath)?.let { return it }
        // The progress is ignored; only the finished path matters here.
        val out = cacheFile(context, elem.videoUUID, "poster.jpg")
        if (out.exists()) return out.absolutePath
        return suspendCancellableCoroutine { cont ->
            elem.downloadSnapshot(out.absolutePath, VideoDownloadCallback({}, cont, out, elem))
        }
    }

    suspend fun resolveFileLocal(context: Context, msg: V2TIMMessage, onProgress: (Int) -> Unit = {}): String? {
        val elem = msg.fileElem ?: return null
        ownFile(msg, elem.path)?.let { return it }
        // A null file name falls back to "file". The uuid prefix keeps two files with the same
        // name apart.
        val out = cacheFile(context, elem.uuid, elem.fileName ?: "file")
        if (out.exists()) return out.absolutePath
        return suspendCancellableCoroutine { cont ->
            elem.downloadFile(out.absolutePath, ResolveFileLocalDownloadCallback(onProgress, cont, out, elem))
        }
    }

    suspend fun resolveSoundLocal(context: Context, msg: V2TIMMessage, onProgress: (Int) -> Unit): String? {
        val elem = msg.soundElem ?: return null
        ownFile(msg, elem.path)?.let { return it }
        // Voice messages are cached under the name "voice.m4a".
        val out = cacheFile(context, elem.uuid, "voice.m4a")
        if (out.exists()) return out.absolutePath
        return suspendCancellableCoroutine { cont ->
            elem.downloadSound(out.absolutePath, ResolveSoundLocalDownloadCallback(onProgress, cont, out, elem))
        }
    }
    // ---- chat extras: search, forward, merged records, cards ----

    /** One page of a search in a conversation; nextCursor (cloud) or the next page index continues it. */
    class MessageSearchPage(val messages: List<V2TIMMessage>, val nextCursor: String, val fromCloud: Boolean, val hasMore: Boolean)

    /** A merged record's card: its title, the first lines, and whether it nests too deep to open. */
    class MergerCard(val title: String, val abstracts: List<String>, val layersOverLimit: Boolean)

    /** A downloaded video or file: the local copy (url is left empty once it is here). */
    class VideoRef(val localPath: String, val url: String)

    class FileRef(val localPath: String, val url: String, val fileName: String)

    /**
     * Used both as the SDK's page size and in the hasMore arithmetic of local searches.
     */
    private const val SEARCH_PAGE_SIZE = 20
    /**
     * businessID value that marks a personal card in the custom data.
     */
    private const val CONTACT_CARD = "contact_card"
    /**
     * businessID value that marks a group card in the custom data.
     */
    private const val GROUP_CARD = "group_card"

    /** Messages of the conversation holding the keyword, newest first, a page at a time. */
    suspend fun searchMessages(
        conversationId: String, keyword: String, cursor: String, pageIndex: Int, searchFromCloud: Boolean,
    ): MessageSearchPage {
        // The search is limited to this one conversation and one keyword.
        val param = V2TIMMessageSearchParam()
        param.setKeywordList(listOf(keyword))
        param.setConversationID(conversationId)
        // A cloud search continues from the cursor, while a local one continues by pageIndex; both
        // are set either way.
        param.setSearchCursor(cursor)
        param.setPageIndex(pageIndex)
        param.setPageSize(SEARCH_PAGE_SIZE)
        val result: V2TIMMessageSearchResult = suspendCancellableCoroutine { cont ->
            val manager = V2TIMManager.getMessageManager()
            if (searchFromCloud) manager.searchCloudMessages(param, MessageSearchCallback(cont))
            else manager.searchLocalMessages(param, MessageSearchCallback(cont))
        }
        // The messages of every result item are flattened into one list.
        val found = result.messageSearchResultItems.flatMap { it.messageList }
        // Local example: pageIndex 1 with a total of 45 gives 40 < 45, so there is more; a total
        // of 40 means there is not. A cloud search has more while the returned cursor is not
        // empty.
        val hasMore = if (searchFromCloud) result.searchCursor.isNotEmpty() else (pageIndex + 1) * SEARCH_PAGE_SIZE < result.totalCount
        return MessageSearchPage(found, result.searchCursor, searchFromCloud, hasMore)
    }

    /**
     * Each require throws IllegalArgumentException with the message shown, before anything is
     * sent.
     */
    private fun requireForwardable(messages: List<V2TIMMessage>) {
        require(messages.isNotEmpty()) { "没有可转发的消息" }
        // The upper limit comes from LinLanReliability.MAX_FORWARD_MESSAGES.
        require(messages.size <= LinLanReliability.MAX_FORWARD_MESSAGES) { "最多转发 ${LinLanReliability.MAX_FORWARD_MESSAGES} 条消息" }
        require(messages.all { canForwardMessage(it) }) { "该消息无法转发" }
    }

    /** Sends a copy of each message, in order, to the friend (receiver) or the group. */
    suspend fun forwardMessagesOneByOne(messages: List<V2TIMMessage>, receiver: String?, groupId: String?) {
        requireForwardable(messages)
        // Sent one at a time and awaited. A failure stops the loop, and the copies already sent
        // stay sent.
        for (m in messages) send(V2TIMManager.getMessageManager().createForwardMessage(m), receiver, groupId) {}
    }

    /** Sends the messages as one record, oldest first, titled title; its card shows the first lines. */
    suspend fun forwardMessagesMerged(messages: List<V2TIMMessage>, title: String, receiver: String?, groupId: String?) {
        requireForwardable(messages)
        // MergeForwardTimestampComparator orders the messages before the abstracts are taken.
        val ordered = messages.sortedWith(MergeForwardTimestampComparator())
        // At most the first three lines, each as "sender: preview".
        val abstracts = ordered.take(3).map { "${displayNameOfMessage(it)}: ${messagePreview(it)}" }
        // "[聊天记录]" is the text shown where the merged element cannot be displayed.
        val merger = V2TIMManager.getMessageManager().createMergerMessage(ordered, title, abstracts, "[聊天记录]")
        send(merger, receiver, groupId) {}
    }

    fun parseMergerCard(msg: V2TIMMessage): MergerCard {
        // A message without a merger element gives an empty card: no title, no lines, and not over
        // the limit.
        val elem = msg.mergerElem
        return MergerCard(elem?.title.orEmpty(), elem?.abstractList.orEmpty(), elem?.isLayersOverLimit == true)
    }

    suspend fun downloadMergerMessage(msg: V2TIMMessage): List<V2TIMMessage> {
        // Unlike the resolvers, which return null, a missing element throws here.
        val elem = msg.mergerElem ?: throw IllegalStateException("聊天记录不存在")
        // DownloadMergerMessageCallback resumes with the messages inside the record.
        return suspendCancellableCoroutine { cont -> elem.downloadMergerMessage(DownloadMergerMessageCallback(cont)) }
    }

    /** The image's URL: the original one when original, else the first the message has. */
    fun imageUrlOf(msg: V2TIMMessage, original: Boolean = false): String? {
        // A message with no image element gives an empty list, and so a null URL.
        val images = msg.imageElem?.imageList.orEmpty()
        // When original is false, the first image of any type is used. When it is true, only the
        // origin type counts, and null comes back if it is absent.
        return (if (original) images.firstOrNull { it.type == V2TIMImageElem.V2TIM_IMAGE_TYPE_ORIGIN } else images.firstOrNull())?.url
    }

    /**
     * url is always empty here; a failed resolve leaves localPath as "".
     */
    suspend fun downloadVideoMessage(context: Context, msg: V2TIMMessage): VideoRef =
        VideoRef(resolveVideoPlayable(context, msg).orEmpty(), "")

    /**
     * A null file name shows as "文件", while the cache copy itself is named with "file".
     */
    suspend fun downloadFileMessage(context: Context, msg: V2TIMMessage): FileRef =
        FileRef(resolveFileLocal(context, msg).orEmpty(), "", msg.fileElem?.fileName ?: "文件")

    /**
     * Cards go through send, so they fire conversationsChanged and turn blank targets into null.
     */
    private suspend fun sendCard(json: JSONObject, description: String, receiver: String?, groupId: String?): V2TIMMessage =
        send(V2TIMManager.getMessageManager().createCustomMessage(json.toString().toByteArray(Charsets.UTF_8), description, null), receiver, groupId) {}

    /** Sends userId's personal card to the friend (receiver) or the group. */
    suspend fun sendContactCard(userId: String, name: String, receiver: String?, groupId: String?): V2TIMMessage =
        sendCard(JSONObject().put("businessID", CONTACT_CARD).put("userID", userId).put("name", name), "[个人名片] $name", receiver, groupId)

    /** Sends the group's card to the friend (receiver) or the group toGroupId. */
    suspend fun sendGroupCard(groupId: String, groupName: String, receiver: String?, toGroupId: String?): V2TIMMessage =
        sendCard(JSONObject().put("businessID", GROUP_CARD).put("groupID", groupId).put("name", groupName), "[群名片] $groupName", receiver, toGroupId)

    /**
     * Data that is not JSON, or has another businessID, gives null. Missing ID or name keys give
     * "" in the pair.
     */
    private fun cardOf(msg: V2TIMMessage, businessId: String, idKey: String): Pair<String, String>? =
        msg.customElem?.data?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull() }
            ?.takeIf { it.optString("businessID") == businessId }?.let { it.optString(idKey) to it.optString("name") }

    /** (userID, name) of a personal card message. */
    fun contactCardOf(msg: V2TIMMessage): Pair<String, String>? = cardOf(msg, CONTACT_CARD, "userID")

    /** (groupID, name) of a group card message. */
    fun groupCardOf(msg: V2TIMMessage): Pair<String, String>? = cardOf(msg, GROUP_CARD, "groupID")
}
