/*
 * Runs a user search on a caller-chosen path, passing the keyword as q, and turns each usable
 * entry of the returned list into a SearchUserResult. Entries without an ID are dropped and blank
 * optional text becomes null, so the result can be shorter than the server list.
 */
package com.altevio.gcloud.tim.push.appdev.data.network

import com.altevio.gcloud.tim.push.appdev.data.model.SearchUserResult
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray

internal suspend fun LinLanApiClient.searchUsersInternal(
    path: String,
    keyword: String
): List<SearchUserResult> {
    val httpUrl = "${LinLanDomainPoolManager.currentBaseUrl()}$path".toHttpUrl()
        .newBuilder()
        .addQueryParameter("q", keyword)
        .build()
    val request = Request.Builder()
        .url(httpUrl)
        .get()
        .header("Authorization", authorizationHeader())
        .build()
    val data = executeForData(request)
    // The user list may come under either "users" or "list".
    val users = data.optJSONArray("users") ?: data.optJSONArray("list") ?: JSONArray()
    // If neither key holds an array, users is empty and an empty list is returned.
    val result = ArrayList<SearchUserResult>()
    for (index in 0 until users.length()) {
        // Elements that are not JSON objects are skipped.
        val item = users.optJSONObject(index) ?: continue
        // im_user_id wins; user_id is read only when it is blank or absent.
        val userId = item.optString("im_user_id").ifBlank { item.optString("user_id") }
        if (userId.isBlank()) continue
        // wananId tries wanan_id, then chuanlu_id, and is null when both are blank.
        result.add(
            SearchUserResult(
                imUserId = userId,
                wananId = item.optString("wanan_id")
                    .ifBlank { item.optString("chuanlu_id") }
                    .ifBlank { null },
                nickname = item.optString("nickname"),
                userTag = item.optString("user_tag").ifBlank { null },
                avatarUrl = item.optString("avatar_url").ifBlank { null },
                canAddFriend = if (item.has("can_add_friend")) {
                    // An absent key goes to the else branch, so canAddFriend is false only when
                    // the server sends false.
                    item.optBoolean("can_add_friend", true)
                } else {
                    true
                },
                addBlockedReason = item.optString("add_blocked_reason")
            )
        )
    }
    return result
}
