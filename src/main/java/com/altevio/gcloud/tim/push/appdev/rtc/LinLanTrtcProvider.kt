/*
 * Wraps one shared TRTCCloud instance so the app can run one call room at a time. Call attach
 * first, because until it runs the room and media calls do nothing. Entering and leaving rooms and
 * binding views all go through runOnMain, so they run on the main thread. SDK listener events are
 * passed on to onRemoteUserJoined and onRemoteUserLeft, also on the main thread. The toggle fields
 * keep the last requested mic, speaker and video states, and remoteUserId keeps the peer whose
 * video was last bound.
 */
package com.altevio.gcloud.tim.push.appdev.rtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.altevio.gcloud.tim.push.appdev.core.LinLanRuntimeConfig
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener

class LinLanTrtcProvider private constructor() {
    companion object {
        val shared: LinLanTrtcProvider by lazy { LinLanTrtcProvider() }
    }

    private var cloud: TRTCCloud? = null
    var isInRoom: Boolean = false
        private set

    var onRemoteUserJoined: ((String) -> Unit)? = null
    var onRemoteUserLeft: ((String) -> Unit)? = null

    /**
     * Posts work to the main looper when runOnMain is called from another thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by bindRemoteView and cleared on enter and exit, so currentRemoteUserId never reports a
     * peer from an earlier room.
     */
    private var remoteUserId: String? = null

    /** What the media toggles last set, so that a new call screen shows the call's real state. */
    var micEnabled: Boolean = true
        private set
    var speakerEnabled: Boolean = false
        private set
    var videoEnabled: Boolean = true
        private set

    private val listener =
        object : TRTCCloudListener() {
            override fun onRemoteUserEnterRoom(userId: String?) {
                userId?.let { notifyJoined(it) }
            }

            override fun onRemoteUserLeaveRoom(userId: String?, reason: Int) {
                userId?.let { notifyLeft(it) }
            }

            // Video coming on also drives the join callback, so joined can fire twice for one
            // user and handlers must tolerate repeats. A camera turning off is not a leave.
            override fun onUserVideoAvailable(userId: String?, available: Boolean) {
                val id = userId ?: return
                if (available) notifyJoined(id)
            }
        }

    fun attach(context: Context) {
        // A second call keeps the first instance and listener; the application context is passed
        // rather than the caller's context.
        if (cloud != null) return
        val instance = TRTCCloud.sharedInstance(context.applicationContext)
        instance.setListener(listener)
        cloud = instance
    }

    fun enterRoom(
        roomId: String,
        userId: String,
        userSig: String,
        mediaType: LinLanRtcCallMediaType,
        localPreview: TXCloudVideoView?,
        remoteView: TXCloudVideoView?,
    ) {
        runOnMain {
            // When attach has not run, the request is dropped without any error.
            val instance = cloud ?: return@runOnMain
            val params = TRTCCloudDef.TRTCParams()
            params.sdkAppId = LinLanRuntimeConfig.sdkAppId
            params.userId = userId
            params.userSig = userSig
            params.strRoomId = roomId
            // Only VIDEO selects the video-call scene; every other media type enters as an audio
            // call.
            instance.enterRoom(
                params,
                if (mediaType == LinLanRtcCallMediaType.VIDEO) {
                    TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL
                } else {
                    TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL
                },
            )
            // Audio starts for both media types, but preview starts only for VIDEO with a view;
            // otherwise any earlier preview is stopped.
            instance.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT)
            if (mediaType == LinLanRtcCallMediaType.VIDEO && localPreview != null) {
                instance.startLocalPreview(true, localPreview)
            } else {
                instance.stopLocalPreview()
            }
            remoteUserId = null
            isInRoom = true
            remoteView?.tag = "remote"
        }
    }

    fun exitRoom() {
        runOnMain {
            val instance = cloud ?: return@runOnMain
            // Local and remote media are stopped before the room is left.
            instance.stopLocalPreview()
            instance.stopLocalAudio()
            instance.stopAllRemoteView()
            instance.exitRoom()
            isInRoom = false
            remoteUserId = null
        }
    }

    fun setMicEnabled(enabled: Boolean) {
        micEnabled = enabled
        // The flag is inverted for the SDK, so enabled=true means muteLocalAudio(false); the field
        // updates even before attach.
        cloud?.muteLocalAudio(!enabled)
    }

    fun setSpeakerEnabled(enabled: Boolean) {
        speakerEnabled = enabled
        // SDK errors are swallowed, so speakerEnabled keeps the requested value even when routing
        // fails.
        runCatching {
            cloud?.setAudioRoute(
                if (enabled) {
                    TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER
                } else {
                    TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE
                }
            )
        }
    }

    fun switchCamera() {
        runCatching {
            // Since runCatching is inline, this return leaves switchCamera when not attached.
            val manager = cloud?.deviceManager ?: return
            // Flips the current facing: front (true) leads to switchCamera(false), meaning rear.
            val isFront = manager.isFrontCamera()
            manager.switchCamera(!isFront)
        }
    }

    fun setVideoEnabled(enabled: Boolean) {
        videoEnabled = enabled
        runCatching {
            cloud?.muteLocalVideo(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, !enabled)
        }.onFailure {
            // Older SDKs only offer the single-argument overload.
            runCatching {
                cloud?.muteLocalVideo(!enabled)
            }
        }
    }

    fun bindRemoteView(view: TXCloudVideoView, userId: String) {
        runOnMain {
            // The peer is recorded before the view starts, so currentRemoteUserId matches the user
            // being shown.
            remoteUserId = userId
            cloud?.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, view)
        }
    }

    fun rebindMediaViews(
        localPreview: TXCloudVideoView?,
        remoteView: TXCloudVideoView?,
        mediaType: LinLanRtcCallMediaType,
        remoteUserId: String?,
    ) {
        runOnMain {
            if (mediaType == LinLanRtcCallMediaType.VIDEO && localPreview != null) {
                // Keeps the current camera facing and defaults to front when no device manager is
                // available.
                cloud?.startLocalPreview(cloud?.deviceManager?.isFrontCamera() ?: true, localPreview)
            }
            if (!remoteUserId.isNullOrBlank() && remoteView != null) {
                // This already runs on main, so the runOnMain inside bindRemoteView runs inline;
                // the parameter hides the field of the same name.
                bindRemoteView(remoteView, remoteUserId)
            }
        }
    }

    fun currentRemoteUserId(): String? = remoteUserId

    private fun notifyJoined(userId: String) {
        // The callback is read when the block runs, so a handler swapped in before a posted block
        // runs gets the event.
        runOnMain { onRemoteUserJoined?.invoke(userId) }
    }

    private fun notifyLeft(userId: String) {
        runOnMain { onRemoteUserLeft?.invoke(userId) }
    }

    private fun runOnMain(block: () -> Unit) {
        // Runs inline on the main thread, so effects are visible at once; from other threads they
        // happen later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }
}
