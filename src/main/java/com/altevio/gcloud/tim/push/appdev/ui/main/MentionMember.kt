/*
 * Holds one mention target, either a single user or everyone.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

data class MentionMember(
    val userId: String,
    val displayName: String,
    val isAtAll: Boolean,
)
