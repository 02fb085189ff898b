/*
 * Names the call signaling actions, each paired with its wire string.
 */
package com.altevio.gcloud.tim.push.appdev.rtc

enum class LinLanRtcSignalingAction(val raw: String) {
    INVITE("invite"),
    ACCEPT("accept"),
    REJECT("reject"),
    CANCEL("cancel"),
    HANGUP("hangup"),
    NO_RESPONSE("no_response");

    companion object {
        /**
         * Null or unmatched strings, including case differences, resolve to INVITE.
         */
        fun from(raw: String?): LinLanRtcSignalingAction = entries.firstOrNull { it.raw == raw } ?: INVITE
    }
}
