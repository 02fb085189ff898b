package com.altevio.gcloud.tim.push.appdev.rtc

enum class LinLanRtcCallStatus {
    /** No call. */
    NONE,

    /** Ringing: invite sent (caller) or received (callee), not yet answered. */
    WAITING,

    /** Answered; in the TRTC room. */
    ACCEPT,
}
