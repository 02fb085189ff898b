/*
 * Fetches a group's notice by an authenticated GET against the current pool base URL and copies
 * the returned data fields into a GroupNoticeResult.
 */
package com.altevio.gcloud.tim.push.appdev.data.network

import com.altevio.gcloud.tim.push.appdev.data.model.GroupNoticeResult
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

internal suspend fun LinLanApiClient.getGroupNotice(groupId: String): GroupNoticeResult {
    val baseUrl = LinLanDomainPoolManager.currentBaseUrl()
    val httpUrl = "${baseUrl}/groups/notice".toHttpUrl().newBuilder()
        .addQueryParameter("group_id", groupId).build()
    val request = Request.Builder()
        .url(httpUrl).get()
        .header("Authorization", authorizationHeader())
        .build()
    val data = executeForData(request)
    // Absent fields take org.json defaults: groupId 0, empty strings, hasValue false.
    return GroupNoticeResult(
        groupId = data.optInt("groupID"),
        content = data.optString("content"),
        summary = data.optString("summary"),
        source = data.optString("source"),
        hasValue = data.optBoolean("hasValue")
    )
}
