package com.altevio.gcloud.tim.push.appdev.rtc

/** The call in progress: its signaling invite, its TRTC room, the other side and this side's role. */
data class LinLanRtcCallContext(
    val inviteId: String,
    val roomId: String,
    val peer: RtcCallPeer,
    val mediaType: LinLanRtcCallMediaType,
    val role: LinLanRtcCallRole,
)
