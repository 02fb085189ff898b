/*
 * Resolves a tapped image message to an openable path through LinLanImManager, mirroring download
 * progress into the caller's Compose state, then opens it or shows a toast.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMMessage

/**
 * 点击图片：解析出可打开的路径（带下载进度）后打开，解析失败则提示。
 */
internal suspend fun resolveImageAndOpen(
    context: Context,
    msg: V2TIMMessage,
    onOpenImage: (String) -> Unit,
    loadingMedia: MutableState<Boolean>,
    downloadProgress: MutableState<Int?>,
    downloaded: MutableState<Boolean>
) {
    // Progress is reset to 0 before resolution, so each callback overwrites a fresh value.
    loadingMedia.value = true; downloadProgress.value = 0
    val resolved = LinLanImManager.resolveImageLocal(context, msg) { p -> downloadProgress.value = p }

    loadingMedia.value = false
    if (resolved.isNullOrBlank()) {
        downloadProgress.value = null
        Toast.makeText(context, "图片暂不可查看", Toast.LENGTH_SHORT).show(); return
    }
    // A result starting with "http" counts as remote, so downloaded stays false and progress
    // clears to null; a local path reports 100.
    downloaded.value = !resolved.startsWith("http"); downloadProgress.value = if (downloaded.value) 100 else null
    onOpenImage(resolved)
}
