/*
 * Runs one one-to-one audio or video call at a time by pairing Tencent IM signaling (invite,
 * accept, reject, cancel, timeout) with the RTC room provider. An outgoing call goes startCall,
 * beginOutgoingCall, then an invite, ringtone, call screen and local timeout. Acceptance on either
 * side leads to enterRtcAfterAccepted, doEnterRoom and deliverRtcRoomEntry, which waits until the
 * registered screen has views. State lives in the `_status` and `_callContext` flows plus
 * `activeUi`, the timer and the connect time. Signaling callbacks are posted to the main looper
 * before they touch that state, and finishCall tears everything down for every ending.
 */
package com.altevio.gcloud.tim.push.appdev.rtc

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.notify.LinLanLocalNotifyHelper
import com.altevio.gcloud.tim.push.appdev.notify.LinLanMessageAlertCenter
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMSignalingListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 1v1 RTC 通话管理：信令字段 `action/mediaType/roomId/peerName/peerAvatar/durationSec`。 */
object LinLanRtcCallManager {

    /**
     * Used twice: as the IM invite timeout in seconds and, times 1000, as the local ring-timeout
     * delay (45000 ms).
     */
    private const val INVITE_TIMEOUT_SEC = 45

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; Main.immediate runs
     * launched code on the main thread, without a re-dispatch when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val provider = LinLanTrtcProvider.shared
    private val mainHandler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null
    /**
     * Bridge to the call screen now registered; null when no screen is showing, and finishCall
     * clears it after dismissing the screen.
     */
    var activeUi: LinLanRtcCallUiBridge? = null
        private set

    fun setActiveUi(ui: LinLanRtcCallUiBridge?) {
        activeUi = ui
        // A screen that comes up after the answer (the caller was minimised) enters the room.
        val ctx = _callContext.value
        // Covers the case where doEnterRoom ran with no screen, so deliverRtcRoomEntry had nothing
        // to enter with; the isInRoom check stops a second enterRoom when a screen re-registers
        // mid-call.
        if (ui != null && ctx != null && _status.value == LinLanRtcCallStatus.ACCEPT && !provider.isInRoom) {
            deliverRtcRoomEntry(ctx)
        }
    }

    /**
     * Blank means not logged in; startCall and enterRtcAfterAccepted both refuse to proceed while
     * this or userSig is blank.
     */
    private var selfUserId: String = ""
    /**
     * Sent as peerName in every outgoing payload until updateSelfProfile supplies a non-blank
     * name.
     */
    private var selfDisplayName: String = "我"
    private var selfAvatarUrl: String? = null
    private var userSig: String = ""

    private val _status = MutableStateFlow(LinLanRtcCallStatus.NONE)
    val status: StateFlow<LinLanRtcCallStatus> = _status.asStateFlow()

    private val _callContext = MutableStateFlow<LinLanRtcCallContext?>(null)
    val callContext: StateFlow<LinLanRtcCallContext?> = _callContext.asStateFlow()

    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    /**
     * Kept so stopRingTimeout can remove the exact pending runnable from mainHandler.
     */
    private var ringTimeout: Runnable? = null
    /**
     * Set once on first room entry; feeds connectedElapsedSec and the record duration, and null
     * means the call never connected.
     */
    private var callConnectedAtMs: Long? = null
    /**
     * True only after a local hangup, so only the side that hung up sends the call record.
     */
    private var endingBySelf = false
    /**
     * Makes repeated setup calls add the signaling listener only once.
     */
    private var signalingBound = false

    fun setup(context: Context) {
        appContext = context.applicationContext
        provider.attach(context.applicationContext)
        if (!signalingBound) {
            V2TIMManager.getSignalingManager().addSignalingListener(signalingListener)
            signalingBound = true
        }
        // Unlike the listener, these provider callbacks are reassigned on every setup call,
        // replacing the previous ones.
        provider.onRemoteUserJoined = { userId -> handleRemoteJoined(userId) }
        // A remote leave ends the call as HANGUP without setting endingBySelf, so this side sends
        // no call record.
        provider.onRemoteUserLeft = {
            finishCall(LinLanRtcCallEndReason.HANGUP)
        }
    }

    /**
     * A blank name keeps the previous one, but the avatar is overwritten even with null.
     */
    fun updateSelfProfile(name: String?, avatarUrl: String?) {
        if (!name.isNullOrBlank()) selfDisplayName = name
        selfAvatarUrl = avatarUrl
    }

    fun refreshLoginState(userId: String, sig: String) {
        selfUserId = userId
        userSig = sig
    }

    /**
     * setup is called first so the listener and provider callbacks exist; the checks run in order:
     * logged in, not already in a call, valid peer.
     */
    fun startCall(activityContext: Context, peer: RtcCallPeer, mediaType: LinLanRtcCallMediaType) {
        setup(activityContext)
        scope.launch {
            val session = LinLanAppContainer.sessionStore().currentSession()
            refreshLoginState(session.userId, session.userSig)
            if (selfUserId.isBlank()) {
                toast("请先登录")
                return@launch
            }
            if (_status.value != LinLanRtcCallStatus.NONE) {
                toast("当前正在通话中")
                return@launch
            }
            // A blank peer id or calling oneself is dropped silently, with no toast.
            if (peer.userId.isBlank() || peer.userId == selfUserId) return@launch
            beginOutgoingCall(activityContext, peer, mediaType)
        }
    }

    /**
     * If encoding fails nothing changes; otherwise status goes to WAITING before the invite, and
     * the context is stored only once the invite id is known.
     */
    private fun beginOutgoingCall(context: Context, peer: RtcCallPeer, mediaType: LinLanRtcCallMediaType) {
        // Sorting puts the two ids in a fixed order, so ("b", "a") at epoch second 1000 gives
        // "call_a_b_1000".
        val roomId = makeRoomId(selfUserId, peer.userId)
        val data = encodeSignaling(LinLanRtcSignalingAction.INVITE, mediaType, roomId) ?: return
        updateStatus(LinLanRtcCallStatus.WAITING)
        val inviteId = V2TIMManager.getSignalingManager().invite(
            peer.userId,
            data,
            false,
            null,
            INVITE_TIMEOUT_SEC,
            object : V2TIMCallback {
                override fun onSuccess() {
                }

                // An async failure is posted to the main looper, and resetCall there clears the
                // WAITING state set above.
                override fun onError(code: Int, desc: String?) {
                    mainHandler.post {
                        resetCall()
                        toast(desc ?: "发起通话失败")
                    }
                }
            },
        )
        if (inviteId.isNullOrBlank()) {
            resetCall()
            toast("发起通话失败")
            return
        }
        // Stored only now, since the signaling handlers match incoming events against this
        // inviteId.
        _callContext.value = LinLanRtcCallContext(
            inviteId = inviteId,
            roomId = roomId,
            peer = peer,
            mediaType = mediaType,
            role = LinLanRtcCallRole.CALLER,
        )
        appContext?.let { LinLanRtcRingtonePlayer.play(it, LinLanRtcRingtonePlayer.Kind.OUTGOING) }
        presentCallUi(context)
        // Only the caller arms a local timeout; the callee depends on the IM invitation timeout.
        startRingTimeout()
    }

    /**
     * Only a called party still in WAITING can accept; on error the call stays ringing and only a
     * toast is shown.
     */
    fun acceptIncomingCall() {
        val ctx = _callContext.value ?: return
        if (_status.value != LinLanRtcCallStatus.WAITING || ctx.role != LinLanRtcCallRole.CALLED) return
        val data = encodeSignaling(LinLanRtcSignalingAction.ACCEPT, ctx.mediaType, ctx.roomId)
        V2TIMManager.getSignalingManager().accept(
            ctx.inviteId,
            data,
            object : V2TIMCallback {
                override fun onSuccess() {
                    mainHandler.post { enterRtcAfterAccepted() }
                }

                override fun onError(code: Int, desc: String?) {
                    mainHandler.post { toast(desc ?: "接听失败") }
                }
            },
        )
    }

    /**
     * Sends a payload with the reject, which handleInviteRejected on the caller reads as REJECT
     * instead of BUSY; the local end does not wait for the SDK callback.
     */
    fun rejectIncomingCall() {
        val ctx = _callContext.value ?: return
        if (ctx.role != LinLanRtcCallRole.CALLED) return
        val data = encodeSignaling(LinLanRtcSignalingAction.REJECT, ctx.mediaType, ctx.roomId)
        V2TIMManager.getSignalingManager().reject(ctx.inviteId, data, null)
        finishCall(LinLanRtcCallEndReason.REJECT)
    }

    /**
     * Valid only while the caller is still waiting; after connect, hangup is the way out.
     */
    fun cancelOutgoingCall() {
        val ctx = _callContext.value ?: return
        if (ctx.role != LinLanRtcCallRole.CALLER || _status.value != LinLanRtcCallStatus.WAITING) return
        val data = encodeSignaling(LinLanRtcSignalingAction.CANCEL, ctx.mediaType, ctx.roomId)
        V2TIMManager.getSignalingManager().cancel(ctx.inviteId, data, null)
        finishCall(LinLanRtcCallEndReason.CANCEL)
    }

    fun hangup() {
        // Must be set before finishCall, which reads it to decide on the call record and then
        // resets it.
        endingBySelf = true
        finishCall(LinLanRtcCallEndReason.HANGUP)
    }

    /**
     * Whole seconds since connect, e.g. 90500 ms gives 90; clamped to 0 if the clock moved back,
     * and 0 before connect.
     */
    fun connectedElapsedSec(): Int {
        val started = callConnectedAtMs ?: return 0
        return ((System.currentTimeMillis() - started) / 1000).toInt().coerceAtLeast(0)
    }

    /** 登录凭证缺失时先从会话存储刷新，再入房 */
    fun enterRtcAfterAccepted() {
        // Called by the callee after a successful accept and by the caller on onInviteeAccepted.
        val ctx = _callContext.value ?: return
        if (selfUserId.isBlank() || userSig.isBlank()) {
            scope.launch {
                val session = LinLanAppContainer.sessionStore().currentSession()
                refreshLoginState(session.userId, session.userSig)
                // The call may have ended or changed while the session was read.
                if (_callContext.value !== ctx) return@launch
                if (selfUserId.isBlank() || userSig.isBlank()) {
                    toast("UserSig 无效")
                    finishCall(LinLanRtcCallEndReason.HANGUP)
                    return@launch
                }
                doEnterRoom(ctx)
            }
            return
        }
        doEnterRoom(ctx)
    }

    /**
     * Marks the call connected; the null check keeps the first connect time if this runs again for
     * the same call.
     */
    private fun doEnterRoom(ctx: LinLanRtcCallContext) {
        updateStatus(LinLanRtcCallStatus.ACCEPT)
        if (callConnectedAtMs == null) {
            callConnectedAtMs = System.currentTimeMillis()
        }
        LinLanRtcRingtonePlayer.stop()
        stopRingTimeout()

        // With no screen registered this only opens one; deliverRtcRoomEntry then finds no UI and
        // entry finishes in setActiveUi.
        if (activeUi == null) {
            appContext?.let { presentCallUi(it) }
        }
        deliverRtcRoomEntry(ctx)
    }

    /**
     * Captures the UI now and enters the room at once if its views are ready, or defers via
     * onViewReady; a missing remote view skips entry, while the local view may be null.
     */
    private fun deliverRtcRoomEntry(ctx: LinLanRtcCallContext) {
        val ui = activeUi
        val enterRoom = {
            val local = ui?.localPreviewView()
            val remote = ui?.remoteVideoView()
            if (remote != null) {
                provider.enterRoom(
                    ctx.roomId,
                    selfUserId,
                    userSig,
                    ctx.mediaType,
                    local,
                    remote,
                )
                // Speaker is on for video calls and off for audio calls.
                provider.setSpeakerEnabled(ctx.mediaType == LinLanRtcCallMediaType.VIDEO)
                stopRingTimeout()
            }
        }
        when {
            ui != null && ui.isViewReady() -> enterRoom()
            ui != null -> ui.onViewReady = enterRoom
        }
        ui?.refreshFromManager()
    }

    /**
     * Group invitations and events with null ids are dropped; the rest are handed to the handle*
     * methods on the main looper.
     */
    private val signalingListener = object : V2TIMSignalingListener() {
        override fun onReceiveNewInvitation(
            inviteID: String?,
            inviter: String?,
            groupID: String?,
            inviteeList: MutableList<String>?,
            data: String?,
        ) {
            if (!groupID.isNullOrBlank()) return
            val id = inviteID ?: return
            val from = inviter ?: return
            mainHandler.post { handleNewInvitation(id, from, data) }
        }

        override fun onInviteeAccepted(inviteID: String?, invitee: String?, data: String?) {
            val id = inviteID ?: return
            // 邀请被接受后主叫入房
            mainHandler.post { handleInviteAccepted(id) }
        }

        override fun onInviteeRejected(inviteID: String?, invitee: String?, data: String?) {
            val id = inviteID ?: return
            mainHandler.post { handleInviteRejected(id, data) }
        }

        override fun onInvitationCancelled(inviteID: String?, inviter: String?, data: String?) {
            val id = inviteID ?: return
            mainHandler.post { handleInviteCancelled(id) }
        }

        override fun onInvitationTimeout(inviteID: String?, inviteeList: MutableList<String>?) {
            val id = inviteID ?: return
            mainHandler.post { handleInviteTimeout(id) }
        }
    }

    /**
     * Busy is checked first: the reject carries no data, which the caller's handleInviteRejected
     * maps to BUSY.
     */
    private fun handleNewInvitation(inviteId: String, inviter: String, data: String?) {
        if (_status.value != LinLanRtcCallStatus.NONE) {
            V2TIMManager.getSignalingManager().reject(inviteId, null, null)
            return
        }
        // An unparseable payload is ignored without a reject, so the inviter waits for the
        // invitation timeout.
        val payload = LinLanRtcSignalingPayload.parse(data) ?: return
        // Falls back to the inviter's user id when the payload has no usable name.
        val peerName = payload.peerName?.takeIf { it.isNotBlank() } ?: inviter
        val peer = RtcCallPeer(
            inviter,
            peerName,
            payload.peerAvatar,
        )
        _callContext.value = LinLanRtcCallContext(
            inviteId = inviteId,
            roomId = payload.roomId,
            peer = peer,
            mediaType = payload.mediaType,
            role = LinLanRtcCallRole.CALLED,
        )
        updateStatus(LinLanRtcCallStatus.WAITING)
        appContext?.let { ctx ->
            LinLanRtcRingtonePlayer.play(ctx, LinLanRtcRingtonePlayer.Kind.INCOMING)
            // The notification is only for background; the ringtone and call screen are started
            // either way.
            if (!LinLanMessageAlertCenter.appInForeground) {
                LinLanLocalNotifyHelper.showIncomingCallNotification(
                    ctx,
                    peerName,
                    payload.mediaType == LinLanRtcCallMediaType.VIDEO,
                )
            }
            presentCallUi(ctx)
        }
    }

    private fun handleInviteAccepted(inviteId: String) {
        val ctx = _callContext.value ?: return
        // Only the caller's current invite counts; stale or foreign accept events are ignored.
        if (ctx.inviteId != inviteId || ctx.role != LinLanRtcCallRole.CALLER) return
        enterRtcAfterAccepted()
    }

    private fun handleInviteRejected(inviteId: String, data: String?) {
        val ctx = _callContext.value ?: return
        if (ctx.inviteId != inviteId) return
        // A busy peer rejects without a payload (see handleNewInvitation).
        finishCall(if (data.isNullOrBlank()) LinLanRtcCallEndReason.BUSY else LinLanRtcCallEndReason.REJECT)
    }

    private fun handleInviteCancelled(inviteId: String) {
        val ctx = _callContext.value ?: return
        // Matching inviteId drops cancel events for an invite that is no longer current.
        if (ctx.inviteId != inviteId) return
        finishCall(LinLanRtcCallEndReason.CANCEL)
    }

    private fun handleInviteTimeout(inviteId: String) {
        val ctx = _callContext.value ?: return
        // Same inviteId filter as above, so an earlier invite's timeout cannot end a newer call.
        if (ctx.inviteId != inviteId) return
        finishCall(LinLanRtcCallEndReason.NO_RESPONSE)
    }

    /**
     * Ignores joins by anyone but the current peer, then binds the remote view and tells the
     * screen.
     */
    private fun handleRemoteJoined(userId: String) {
        val peerId = _callContext.value?.peer?.userId ?: return
        if (userId != peerId) return
        activeUi?.remoteVideoView()?.let { provider.bindRemoteView(it, userId) }
        activeUi?.onRemoteUserJoined()
    }

    /**
     * Does nothing when a screen is registered; NEW_TASK is needed because the context may be the
     * application context.
     */
    private fun presentCallUi(context: Context) {
        if (activeUi != null) return
        LinLanCallFloatWindow.hide()
        val intent = Intent(context, LinLanRtcCallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * With no call in progress only the floating window is hidden; otherwise the call screen is
     * reopened.
     */
    fun restoreCallUi(context: Context) {
        if (_status.value == LinLanRtcCallStatus.NONE || _callContext.value == null) {
            LinLanCallFloatWindow.hide()
            return
        }
        presentCallUi(context)
    }

    /**
     * Context and connect time are read before being cleared. Duration rounds down but is at least
     * 1 once connected: 2.4 s gives 2, 0.3 s gives 1, never connected gives 0.
     */
    private fun finishCall(reason: LinLanRtcCallEndReason) {
        val ctx = _callContext.value
        val connectedAt = callConnectedAtMs
        val shouldSendCallRecord = endingBySelf && reason == LinLanRtcCallEndReason.HANGUP && ctx != null && connectedAt != null
        val durationSec = connectedAt?.let {
            ((System.currentTimeMillis() - it) / 1000).toInt().coerceAtLeast(1)
        } ?: 0

        LinLanRtcRingtonePlayer.stop()
        stopRingTimeout()
        callConnectedAtMs = null
        endingBySelf = false
        LinLanCallFloatWindow.hide()

        // Room exit, screen dismissal, context clear and the NONE status happen before the record
        // is sent, so the record uses only the snapshots.
        if (provider.isInRoom) {
            provider.exitRoom()
        }
        activeUi?.dismissForEnd(reason)
        activeUi = null
        _callContext.value = null
        updateStatus(LinLanRtcCallStatus.NONE)

        if (shouldSendCallRecord && ctx != null) {
            val data = LinLanRtcSignalingPayload(
                action = LinLanRtcSignalingAction.HANGUP,
                mediaType = ctx.mediaType,
                roomId = ctx.roomId,
                durationSec = durationSec,
            )
            val peerUserId = ctx.peer.userId
            // Sent in the background; runCatching drops any exception from sending the record.
            scope.launch {
                runCatching { LinLanImManager.sendRtcCallRecord(peerUserId, data) }
            }
        }

        val message = when (reason) {
            LinLanRtcCallEndReason.HANGUP -> "通话已结束"
            LinLanRtcCallEndReason.REJECT -> "对方已拒绝"
            LinLanRtcCallEndReason.NO_RESPONSE -> "对方无应答"
            LinLanRtcCallEndReason.BUSY -> "对方忙线中"
            LinLanRtcCallEndReason.CANCEL -> "已取消"
        }
        toast(message)
    }

    /**
     * Like finishCall but without room exit, screen dismissal or toast; used when an invite fails
     * before the call starts.
     */
    internal fun resetCall() {
        LinLanRtcRingtonePlayer.stop()
        stopRingTimeout()
        callConnectedAtMs = null
        endingBySelf = false
        _callContext.value = null
        updateStatus(LinLanRtcCallStatus.NONE)
    }

    /**
     * Every status change is pushed to the registered screen, which reads state back from this
     * object.
     */
    private fun updateStatus(status: LinLanRtcCallStatus) {
        _status.value = status
        activeUi?.refreshFromManager()
    }

    /**
     * Replaces any earlier timer; when it fires, only a caller still in WAITING cancels with a
     * NO_RESPONSE payload and ends the call.
     */
    private fun startRingTimeout() {
        stopRingTimeout()
        val task = Runnable {
            val ctx = _callContext.value ?: return@Runnable
            if (_status.value != LinLanRtcCallStatus.WAITING) return@Runnable
            if (ctx.role == LinLanRtcCallRole.CALLER) {
                val data = encodeSignaling(LinLanRtcSignalingAction.NO_RESPONSE, ctx.mediaType, ctx.roomId)
                V2TIMManager.getSignalingManager().cancel(ctx.inviteId, data, null)
                finishCall(LinLanRtcCallEndReason.NO_RESPONSE)
            }
        }
        ringTimeout = task
        mainHandler.postDelayed(task, INVITE_TIMEOUT_SEC * 1000L)
    }

    private fun stopRingTimeout() {
        ringTimeout?.let(mainHandler::removeCallbacks)
        ringTimeout = null
    }

    private fun makeRoomId(caller: String, callee: String): String {
        val (first, second) = listOf(caller, callee).sorted()
        val timestamp = System.currentTimeMillis() / 1000
        return "call_${first}_${second}_$timestamp"
    }

    /**
     * Always carries this user's name and avatar so the receiver can show who is calling.
     */
    private fun encodeSignaling(
        action: LinLanRtcSignalingAction,
        mediaType: LinLanRtcCallMediaType,
        roomId: String,
        durationSec: Int? = null,
    ): String? {
        val payload = LinLanRtcSignalingPayload(
            action = action,
            mediaType = mediaType,
            roomId = roomId,
            peerName = selfDisplayName,
            peerAvatar = selfAvatarUrl,
            durationSec = durationSec,
        )
        return payload.toJson()
    }

    /**
     * The StateFlow does not emit an equal value twice, so a repeated message reaches collectors
     * once, while the Android toast shows every time when a context exists.
     */
    internal fun toast(msg: String) {
        _toast.value = msg
        appContext?.let {
            Toast.makeText(it, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Picks the ending by state: a ringing caller cancels, a ringing callee rejects, and any other
     * active call hangs up.
     */
    suspend fun logoutCleanup() {
        val ringing = _status.value == LinLanRtcCallStatus.WAITING
        when {
            ringing && _callContext.value?.role == LinLanRtcCallRole.CALLER -> cancelOutgoingCall()
            ringing -> rejectIncomingCall()
            _status.value != LinLanRtcCallStatus.NONE -> hangup()
        }
    }
}
