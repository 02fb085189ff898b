/*
 * Holds a chat user's profile. displaySignalId uses chuanluId when it is non-blank and otherwise
 * falls back to imUserId.
 */
package com.altevio.gcloud.tim.push.appdev.data.model

data class ChatProfile(
    val imUserId: String = "",
    val chuanluId: String = "",
    val nickname: String = "",
    val avatarUrl: String = "",
    val inviteCode: String = "",
    val canBindInviteCode: Boolean = false,
    val allowType: Int = 1,
) {
    val displaySignalId: String
        get() = chuanluId.ifBlank { imUserId }
}
