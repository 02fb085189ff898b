/*
 * Holds the identity, display name and optional avatar of a call's other party.
 */
package com.altevio.gcloud.tim.push.appdev.rtc

data class RtcCallPeer(
    val userId: String,
    val displayName: String,
    val avatarUrl: String? = null,
)
