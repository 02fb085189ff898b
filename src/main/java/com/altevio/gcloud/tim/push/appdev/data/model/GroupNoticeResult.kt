/*
 * Carries one group's notice content, summary and source; the default instance has hasValue false.
 */
package com.altevio.gcloud.tim.push.appdev.data.model

data class GroupNoticeResult(
    val groupId: Int = 0,
    val content: String = "",
    val summary: String = "",
    val source: String = "",
    val hasValue: Boolean = false
)
