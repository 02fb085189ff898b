/*
 * Sets a picked image as the user's avatar: it copies the image to cache, uploads it, saves the
 * URL to the profile and syncs the IM profile, then updates Compose state and shows a toast.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.ui.common.LinLanUriCache

internal suspend fun uploadPickedAvatar(
    uploading: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    api: LinLanApiClient,
    imUserId: MutableState<String>,
    avatarUrl: MutableState<String?>,
    message: MutableState<String?>,
) {
    uploading.value = true
    runCatching {
        val path = LinLanUriCache.copyToCache(context, uri, "uavatar_")
            ?: error("读取图片失败")
        // A blank cached IM user ID triggers a profile fetch, and the check below fails if that ID
        // is blank too.
        val uid = imUserId.value.ifBlank { api.fetchProfile().imUserId }
        check(uid.isNotBlank()) { "用户未登录" }
        val url = api.uploadUserAvatar(uid, path)
        api.updateProfile(avatarUrl = url)
        LinLanImManager.syncSelfProfile(null, url)
        avatarUrl.value = url
    }.onSuccess {
        message.value = "头像已更新"
        Toast.makeText(context, "头像已更新", Toast.LENGTH_SHORT).show()
    }.onFailure {
        message.value = it.message
        Toast.makeText(context, it.message ?: "上传失败", Toast.LENGTH_SHORT).show()
    }
    // This line runs after success or failure, because runCatching catches the error.
    uploading.value = false
}
