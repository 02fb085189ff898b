/*
 * Requests a presigned avatar upload. It builds a GET to the presign endpoint on the pool's
 * current base URL, carrying type and biz_id, and adds user_id and group_id only when they are
 * non-blank. The request goes through executeForData with the auth header, and the put and avatar
 * URLs are read from the returned data object.
 */
package com.altevio.gcloud.tim.push.appdev.data.network

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

suspend fun LinLanApiClient.avatarPresign(
    type: String,
    bizId: Int,
    userId: String?,
    groupId: String?
): AvatarPresignResult {
    val urlBuilder = "${LinLanDomainPoolManager.currentBaseUrl()}/upload/avatar/presign"
        .toHttpUrl()
        .newBuilder()
        .addQueryParameter("type", type)
        .addQueryParameter("biz_id", bizId.toString())
    if (!userId.isNullOrBlank()) {
        urlBuilder.addQueryParameter("user_id", userId)
    }
    if (!groupId.isNullOrBlank()) {
        urlBuilder.addQueryParameter("group_id", groupId)
    }
    val data = executeForData(
        Request.Builder()
            .url(urlBuilder.build())
            .get()
            .header("Authorization", authorizationHeader())
            .build()
    )
    val putUrl = data.optString("put_url")
    val avatarUrl = data.optString("avatar_url")
    // If either URL is missing or blank, the call fails here, so callers always get both URLs or
    // an ApiException.
    if (putUrl.isBlank() || avatarUrl.isBlank()) {
        throw ApiException("获取上传地址失败")
    }
    return AvatarPresignResult(putUrl = putUrl, avatarUrl = avatarUrl)
}
