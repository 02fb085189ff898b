/*
 * Full-screen call screen that draws both the ringing and the connected state from the shared
 * state in LinLanRtcCallManager. It registers itself as the manager's active UI so that later
 * refreshes, remote-join events and end-of-call dismissal reach this instance. onCreate binds
 * views, registers, hides the floating window, asks for permissions, draws the current state and
 * wires clicks. onResume marks the views ready and rebinds video for accepted calls. Button clicks
 * go either to the manager or to LinLanTrtcProvider.shared, and minimizing hands the call to
 * LinLanCallFloatWindow.
 */
package com.altevio.gcloud.tim.push.appdev.rtc

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.altevio.gcloud.tim.push.appdev.R
import com.tencent.rtmp.ui.TXCloudVideoView

/**
 * 通话独立页面。
 * 响铃 / 接通共用同一页面，可最小化为悬浮窗。
 */
class LinLanRtcCallActivity : ComponentActivity(), LinLanRtcCallUiBridge {

    private lateinit var remoteVideo: TXCloudVideoView
    private lateinit var localVideo: TXCloudVideoView
    private lateinit var blurBackdrop: View
    private lateinit var infoPanel: LinearLayout
    private lateinit var nameLabel: TextView
    private lateinit var statusLabel: TextView
    private lateinit var durationLabel: TextView
    private lateinit var avatarLetter: TextView
    private lateinit var controlsRow: LinearLayout
    private lateinit var rejectWrap: LinearLayout
    private lateinit var acceptWrap: LinearLayout
    private lateinit var rejectButton: Button
    private lateinit var acceptButton: Button
    private lateinit var cancelButton: Button
    private lateinit var hangupButton: Button
    private lateinit var micButton: ImageButton
    private lateinit var speakerButton: ImageButton
    private lateinit var cameraFlipButton: ImageButton
    private lateinit var cameraOffButton: ImageButton
    private lateinit var minimizeButton: ImageButton

    /**
     * Local mirrors of the media toggles that drive the selected look of the buttons. They start
     * from the provider, so a screen reopened mid-call shows what the call is using; then clicks
     * and the one-time speaker default change them.
     */
    private var micOn = LinLanTrtcProvider.shared.micEnabled
    private var speakerOn = LinLanTrtcProvider.shared.speakerEnabled
    private var cameraOn = LinLanTrtcProvider.shared.videoEnabled
    /**
     * Set only in minimizeCall, just before the activity finishes into the floating window.
     */
    private var minimizing = false

    /**
     * Guards against posting the ticker twice. Repeated refreshes in ACCEPT would otherwise stack
     * runnables, and the clock would update several times per second.
     */
    private var durationTicking = false
    /**
     * Makes sure the speaker default is applied once per connected period, so later refreshes do
     * not override a manual speaker toggle. It resets whenever the status leaves ACCEPT. A screen
     * opened while the call is already in its room starts with it set.
     */
    private var appliedInCallAudioDefaults =
        LinLanRtcCallManager.status.value == LinLanRtcCallStatus.ACCEPT && LinLanTrtcProvider.shared.isInRoom
    /**
     * Flips to true in onResume and is never reset in this class.
     */
    private var viewReady = false

    /**
     * One-shot callback: it runs on the next onResume and is then cleared. A callback set after
     * that resume waits for the following onResume.
     */
    override var onViewReady: (() -> Unit)? = null

    override fun localPreviewView(): TXCloudVideoView = localVideo
    override fun remoteVideoView(): TXCloudVideoView = remoteVideo
    override fun isViewReady(): Boolean = viewReady

    /**
     * Reposts itself every 1000 ms on durationLabel's handler until stopDurationTicker removes it.
     * Outside ACCEPT, refreshDurationText does nothing, but the runnable still reposts.
     */
    private val durationTicker = object : Runnable {
        override fun run() {
            refreshDurationText()
            durationLabel.postDelayed(this, 1000L)
        }
    }

    /**
     * Registered as a property initializer, as the Activity Result API requires, so it exists
     * before the activity starts. An empty result means the request was interrupted and is
     * ignored; any single denial ends the ringing call and closes the screen.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.isEmpty()) return@registerForActivityResult
        if (grants.values.any { !it }) {
            Toast.makeText(this, "需要麦克风/摄像头权限", Toast.LENGTH_SHORT).show()
            endForDeniedPermission()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rtc_call)
        bindViews()
        // Registered before the first refresh so that manager callbacks target this instance from
        // the start.
        LinLanRtcCallManager.setActiveUi(this)
        // 进入全屏页面时收起悬浮窗。
        LinLanCallFloatWindow.hide()
        // The explanation dialog is asynchronous, so the call state below is drawn while it is
        // still showing.
        ensurePermissions()
        refreshFromManager()
        wireActions()
    }

    override fun onResume() {
        super.onResume()
        viewReady = true
        onViewReady?.invoke()
        onViewReady = null
        // Rebinding happens only for an accepted call. The remote view falls back to the peer's
        // userId when the provider reports no current remote user.
        val ctx = LinLanRtcCallManager.callContext.value
        if (ctx != null && LinLanRtcCallManager.status.value == LinLanRtcCallStatus.ACCEPT) {
            // 回到前台时重新绑定通话画面。
            LinLanTrtcProvider.shared.rebindMediaViews(
                localVideo,
                remoteVideo,
                ctx.mediaType,
                LinLanTrtcProvider.shared.currentRemoteUserId() ?: ctx.peer.userId,
            )
        }
    }

    override fun onDestroy() {
        // Identity check: a newer call screen may already have registered itself, and it must not
        // be unregistered by this older instance.
        if (LinLanRtcCallManager.activeUi === this) {
            LinLanRtcCallManager.setActiveUi(null)
        }
        stopDurationTicker()
        super.onDestroy()
    }

    override fun refreshFromManager() {
        // Without a call context the method returns and the views keep whatever they showed
        // before.
        val ctx = LinLanRtcCallManager.callContext.value ?: return
        val status = LinLanRtcCallManager.status.value
        val peerName = ctx.peer.displayName
        nameLabel.text = peerName
        // Takes the first character of the trimmed name, so "  anna" gives "A"; a blank name gives
        // "?".
        avatarLetter.text = peerName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"

        val isVideo = ctx.mediaType == LinLanRtcCallMediaType.VIDEO
        val inCall = status == LinLanRtcCallStatus.ACCEPT

        // INVISIBLE keeps the remote view in the layout, whereas the isVisible = false assignments
        // below use GONE.
        remoteVideo.visibility = if (isVideo && inCall) View.VISIBLE else View.INVISIBLE
        localVideo.isVisible = isVideo
        // The backdrop and info panel stay visible while ringing and during a connected voice
        // call. They are hidden only for a connected video call.
        blurBackdrop.isVisible = !(isVideo && inCall)
        infoPanel.isVisible = !(isVideo && inCall)
        minimizeButton.isVisible = true

        if (inCall) {
            val timerText = LinLanRtcSignalingPayload.formatClock(LinLanRtcCallManager.connectedElapsedSec())
            statusLabel.text = timerText
            durationLabel.text = timerText
            // A voice call already shows the clock in statusLabel inside the info panel, so the
            // separate duration label appears only for video.
            durationLabel.isVisible = isVideo
            startDurationTicker()
        } else {
            stopDurationTicker()
            durationLabel.isVisible = false
            // Callee on video gets the video-invite text and callee on voice gets the voice-invite
            // text. The caller, in either media type, sees the waiting text.
            statusLabel.text = when {
                ctx.role == LinLanRtcCallRole.CALLED && isVideo -> "邀请你视频通话…"
                ctx.role == LinLanRtcCallRole.CALLED -> "邀请你语音通话…"
                else -> "正在等待对方接听…"
            }
        }

        // On the first refresh in ACCEPT, a video call turns the speaker on and a voice call turns
        // it off. Later refreshes leave the user's choice alone.
        if (inCall && !appliedInCallAudioDefaults) {
            speakerOn = isVideo
            LinLanTrtcProvider.shared.setSpeakerEnabled(speakerOn)
            appliedInCallAudioDefaults = true
        } else if (!inCall) {
            appliedInCallAudioDefaults = false
        }

        refreshBottomBar(ctx, inCall)
        refreshControlSelection()
    }

    override fun onRemoteUserJoined() {
        // Updates the clock text first, then redraws everything for the joined state.
        refreshDurationText()
        refreshFromManager()
    }

    override fun dismissForEnd(reason: LinLanRtcCallEndReason) {
        // Stopping the ticker first keeps it from reposting on the label of a finishing activity.
        // The isFinishing check avoids a second finish call.
        stopDurationTicker()
        LinLanCallFloatWindow.hide()
        if (!isFinishing) finish()
    }

    private fun refreshDurationText() {
        // Outside ACCEPT the labels keep their last text.
        if (LinLanRtcCallManager.status.value != LinLanRtcCallStatus.ACCEPT) return
        val text = LinLanRtcSignalingPayload.formatClock(LinLanRtcCallManager.connectedElapsedSec())
        statusLabel.text = text
        durationLabel.text = text
    }

    private fun startDurationTicker() {
        if (durationTicking) return
        durationTicking = true
        // post runs the first tick on the next loop pass rather than after a 1000 ms delay.
        durationLabel.post(durationTicker)
    }

    private fun stopDurationTicker() {
        // Clearing the flag lets a later startDurationTicker post again.
        durationTicking = false
        durationLabel.removeCallbacks(durationTicker)
    }

    /**
     * Must run before any other method touches the lateinit views; otherwise an
     * UninitializedPropertyAccessException is thrown.
     */
    private fun bindViews() {
        remoteVideo = findViewById(R.id.remoteVideo)
        localVideo = findViewById(R.id.localVideo)
        blurBackdrop = findViewById(R.id.blurBackdrop)
        infoPanel = findViewById(R.id.infoPanel)
        nameLabel = findViewById(R.id.nameLabel)
        statusLabel = findViewById(R.id.statusLabel)
        durationLabel = findViewById(R.id.durationLabel)
        avatarLetter = findViewById(R.id.avatarLetter)
        controlsRow = findViewById(R.id.controlsRow)
        rejectWrap = findViewById(R.id.rejectWrap)
        acceptWrap = findViewById(R.id.acceptWrap)
        rejectButton = findViewById(R.id.rejectButton)
        acceptButton = findViewById(R.id.acceptButton)
        cancelButton = findViewById(R.id.cancelButton)
        hangupButton = findViewById(R.id.hangupButton)
        micButton = findViewById(R.id.micButton)
        speakerButton = findViewById(R.id.speakerButton)
        cameraFlipButton = findViewById(R.id.cameraFlipButton)
        cameraOffButton = findViewById(R.id.cameraOffButton)
        minimizeButton = findViewById(R.id.minimizeButton)
    }

    private fun wireActions() {
        // Call actions only notify the manager. The screen changes when the manager calls back
        // into refreshFromManager or dismissForEnd.
        hangupButton.setOnClickListener { LinLanRtcCallManager.hangup() }
        cancelButton.setOnClickListener { LinLanRtcCallManager.cancelOutgoingCall() }
        rejectButton.setOnClickListener { LinLanRtcCallManager.rejectIncomingCall() }
        acceptButton.setOnClickListener { LinLanRtcCallManager.acceptIncomingCall() }
        minimizeButton.setOnClickListener { minimizeCall() }

        // Each toggle flips its flag, pushes the new value to the provider, then updates the
        // selected look of the buttons.
        micButton.setOnClickListener {
            micOn = !micOn
            LinLanTrtcProvider.shared.setMicEnabled(micOn)
            refreshControlSelection()
        }
        speakerButton.setOnClickListener {
            speakerOn = !speakerOn
            LinLanTrtcProvider.shared.setSpeakerEnabled(speakerOn)
            refreshControlSelection()
        }
        cameraFlipButton.setOnClickListener { LinLanTrtcProvider.shared.switchCamera() }
        cameraOffButton.setOnClickListener {
            cameraOn = !cameraOn
            LinLanTrtcProvider.shared.setVideoEnabled(cameraOn)
            refreshControlSelection()
        }
    }

    // 最小化为悬浮窗；没有悬浮窗权限时先引导用户开启。
    private fun minimizeCall() {
        // Does nothing when no call is active.
        val ctx = LinLanRtcCallManager.callContext.value ?: return
        val canDraw = LinLanCallFloatWindow.canDrawOverlays(this)
        // Without overlay permission the screen stays full-size, and the user must tap minimize
        // again after granting it.
        if (!canDraw) {
            Toast.makeText(this, "请开启「显示在其他应用上层」以使用悬浮通话", Toast.LENGTH_LONG).show()
            LinLanCallFloatWindow.requestOverlayPermission(this)
            return
        }
        minimizing = true
        LinLanCallFloatWindow.show(this, ctx.peer.displayName, ctx.mediaType == LinLanRtcCallMediaType.VIDEO)
        finish()
    }

    private fun refreshControlSelection() {
        // Selected means muted for the mic, off for the camera and on for the speaker.
        micButton.isSelected = !micOn
        speakerButton.isSelected = speakerOn
        cameraOffButton.isSelected = !cameraOn
    }

    private fun refreshBottomBar(ctx: LinLanRtcCallContext, inCall: Boolean) {
        val isVideo = ctx.mediaType == LinLanRtcCallMediaType.VIDEO
        // Media controls appear only while connected, and the camera controls appear only for
        // video calls.
        controlsRow.isVisible = inCall
        cameraFlipButton.isVisible = inCall && isVideo
        cameraOffButton.isVisible = inCall && isVideo

        when {
            inCall -> {
                hangupButton.isVisible = true
                cancelButton.isVisible = false
                acceptWrap.isVisible = false
                rejectWrap.isVisible = false
            }
            // A callee who is ringing sees the accept and reject wrappers, with the inner buttons
            // forced visible as well.
            ctx.role == LinLanRtcCallRole.CALLED -> {
                hangupButton.isVisible = false
                cancelButton.isVisible = false
                acceptWrap.isVisible = true
                rejectWrap.isVisible = true
                acceptButton.isVisible = true
                rejectButton.isVisible = true
            }
            else -> {
                hangupButton.isVisible = false
                cancelButton.isVisible = true
                acceptWrap.isVisible = false
                rejectWrap.isVisible = false
            }
        }
    }

    /** Without the permissions the call can't go on: a ringing call is cancelled or rejected. */
    private fun endForDeniedPermission() {
        when (LinLanRtcCallManager.callContext.value?.role) {
            LinLanRtcCallRole.CALLER -> LinLanRtcCallManager.cancelOutgoingCall()
            LinLanRtcCallRole.CALLED -> LinLanRtcCallManager.rejectIncomingCall()
            null -> Unit
        }
        finish()
    }

    private fun ensurePermissions() {
        val ctx = LinLanRtcCallManager.callContext.value
        // The microphone is always required and the camera only for video. With no call context,
        // needVideo is false, so only the microphone is checked.
        val needVideo = ctx?.mediaType == LinLanRtcCallMediaType.VIDEO
        val required = mutableListOf(Manifest.permission.RECORD_AUDIO)
        if (needVideo) required.add(Manifest.permission.CAMERA)
        val denied = required.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // When everything is already granted, no dialog is shown.
        if (denied.isEmpty()) return

        val message = if (needVideo) {
            "睿之禾需要使用相机和麦克风，在视频通话中采集并向通话对方传输您的画面和声音。" +
                "相机用于视频画面，麦克风用于通话声音。拒绝相应权限后，将无法正常进行视频通话，" +
                "但不影响文字聊天和浏览消息。您可随时在系统设置中管理这些权限。"
        } else {
            "睿之禾需要使用麦克风，在您主动录制聊天语音时采集声音并发送语音消息，" +
                "以及在语音或视频通话时向通话对方传输声音。拒绝授权后，将无法录制语音消息" +
                "或使用需要麦克风的通话功能，但不影响文字聊天和浏览消息。您可随时在系统设置中管理麦克风权限。"
        }

        // The dialog cannot be cancelled, so the user must choose. Allow requests only the missing
        // permissions; Refuse ends the ringing call and closes the screen.
        AlertDialog.Builder(this)
            .setTitle("睿之禾权限说明")
            .setMessage(message)
            .setPositiveButton("允许") { _, _ -> permissionLauncher.launch(denied.toTypedArray()) }
            .setNegativeButton("拒绝") { _, _ ->
                Toast.makeText(this, "未授权将无法使用通话功能", Toast.LENGTH_SHORT).show()
                endForDeniedPermission()
            }
            .setCancelable(false)
            .show()
    }
}
