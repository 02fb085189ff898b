/*
 * A suspend helper that copies the picked image into a cache file, uploads it through the API
 * client, and writes the returned URL into the group's face URL through the IM manager. It also
 * stores that URL in the local faceUrl state. uploadingAvatar is set for the whole sequence, and
 * any failure shows through message and a toast.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.ui.common.LinLanUriCache
import com.tencent.imsdk.v2.V2TIMGroupInfo

// Uploads the picked image and applies the returned URL as the group's face URL.
internal suspend fun uploadPickedGroupAvatar(
    uploadingAvatar: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    api: LinLanApiClient,
    decodedGroupId: String?,
    faceUrl: MutableState<String?>,
    message: MutableState<String?>,
) {
    uploadingAvatar.value = true
    runCatching {
        val file = LinLanUriCache.copyToCache(context, uri, "gavatar_")
            ?: error("读取图片失败")
        val url = api.uploadGroupAvatar(decodedGroupId!!, file)
        val info =
            V2TIMGroupInfo().apply {
                this.groupID = decodedGroupId
                this.faceUrl = url
            }
        LinLanImManager.setGroupInfo(info)
        // The local URL is updated only after setGroupInfo returns without throwing.
        faceUrl.value = url
    }.onSuccess {
        Toast.makeText(context, "群头像已更新", Toast.LENGTH_SHORT).show()
    }.onFailure {
        message.value = it.message
        Toast.makeText(context, it.message ?: "上传失败", Toast.LENGTH_SHORT).show()
    }
    // This line runs after both outcomes because runCatching absorbs exceptions from the steps
    // above.
    uploadingAvatar.value = false
}
