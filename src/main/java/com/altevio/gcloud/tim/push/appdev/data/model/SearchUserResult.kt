/*
 * Describes one user returned by a search, including whether they can be added as a friend and why
 * not.
 */
package com.altevio.gcloud.tim.push.appdev.data.model

data class SearchUserResult(
    val imUserId: String = "",
    val wananId: String? = null,
    val nickname: String = "",
    val userTag: String? = null,
    val avatarUrl: String? = null,
    val canAddFriend: Boolean = true,
    val addBlockedReason: String = ""
) {
    /**
     * Picks the first non-blank of nickname, wananId and imUserId, so a blank nickname with a null
     * wananId yields imUserId.
     */
    val displayName: String get() = nickname.ifBlank { wananId.orEmpty().ifBlank { imUserId } }
}
