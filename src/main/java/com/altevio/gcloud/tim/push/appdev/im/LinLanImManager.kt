package com.altevio.gcloud.tim.push.appdev.im

import android.content.Context
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcSignalingPayload
import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSDKConfig
import com.tencent.imsdk.v2.V2TIMSDKListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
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

    /** Written by the login, logout and UserSig-refresh adapters, so it is not private. */
    val _connectionState = MutableStateFlow(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val _incomingMessage = MutableSharedFlow<V2TIMMessage>(extraBufferCapacity = 64)
    val incomingMessage: SharedFlow<V2TIMMessage> = _incomingMessage.asSharedFlow()

    private val _conversationsChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val conversationsChanged: SharedFlow<Unit> = _conversationsChanged.asSharedFlow()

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
            LinLanRtcSignalingPayload.parseFromMessage(msg)?.displayText(msg.isSelf) ?: "[自定义消息]"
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
}
