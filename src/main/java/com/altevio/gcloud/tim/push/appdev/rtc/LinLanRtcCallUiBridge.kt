package com.altevio.gcloud.tim.push.appdev.rtc

import com.tencent.rtmp.ui.TXCloudVideoView

/**
 * What LinLanRtcCallManager needs from the call screen (LinLanRtcCallActivity implements it).
 * onViewReady is a one-shot callback the screen runs on its next onResume.
 */
interface LinLanRtcCallUiBridge {
    var onViewReady: (() -> Unit)?

    fun localPreviewView(): TXCloudVideoView

    fun remoteVideoView(): TXCloudVideoView

    fun isViewReady(): Boolean

    /** Redraws the screen from LinLanRtcCallManager.status and callContext. */
    fun refreshFromManager()

    fun onRemoteUserJoined()

    /** The call is over; the screen closes itself. */
    fun dismissForEnd(reason: LinLanRtcCallEndReason)
}
