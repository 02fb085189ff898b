/*
 * Follows the image flow for video: resolves a playable address via LinLanImManager with progress
 * updates, then hands it to onOpenVideo or toasts.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMMessage

/** 点击视频：解析出可播放地址（带下载进度）后播放，解析失败则提示。 */
internal suspend fun resolveVideoAndOpen(
    context: Context,
    msg: V2TIMMessage,
    onOpenVideo: (String) -> Unit,
    loadingMedia: MutableState<Boolean>,
    downloadProgress: MutableState<Int?>,
    downloaded: MutableState<Boolean>
) {
    loadingMedia.value = true; downloadProgress.value = 0
    val resolved = LinLanImManager.resolveVideoPlayable(context, msg) { p -> downloadProgress.value = p }

    loadingMedia.value = false
    // A null or blank address clears progress, toasts and returns without calling onOpenVideo.
    if (resolved.isNullOrBlank()) { downloadProgress.value = null; Toast.makeText(context, "视频暂不可播放", Toast.LENGTH_SHORT).show(); return }
    // Non-"http" results are local files, marked downloaded at 100.
    downloaded.value = !resolved.startsWith("http"); downloadProgress.value = if (downloaded.value) 100 else null
    onOpenVideo(resolved)
}
