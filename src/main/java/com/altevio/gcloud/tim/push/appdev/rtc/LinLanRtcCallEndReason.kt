/*
 * Why a call ended, as passed to the screen's dismissForEnd.
 */
package com.altevio.gcloud.tim.push.appdev.rtc

enum class LinLanRtcCallEndReason {
    HANGUP,
    REJECT,
    NO_RESPONSE,
    BUSY,
    CANCEL,
}
