package com.altevio.gcloud.tim.push.appdev.rtc

enum class LinLanRtcCallRole {
    /** This side sent the invite. */
    CALLER,

    /** This side received the invite. */
    CALLED,
}
