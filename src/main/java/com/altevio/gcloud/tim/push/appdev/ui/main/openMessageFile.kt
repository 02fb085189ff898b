/*
 * Resolves a file message to a path or URL while updating the loading and progress states, then
 * routes image names to one callback and other files to the other.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMMessage

internal suspend fun openMessageFile(
    context: Context,
    msg: V2TIMMessage,
    onOpenImage: (String) -> Unit,
    onOpenFile: (String, String) -> Unit,
    mediaLoading: MutableState<Boolean>,
    downloadProgress: MutableState<Int?>,
    downloaded: MutableState<Boolean>,
) {
    mediaLoading.value = true
    // Progress restarts at 0 before the resolve callback begins reporting.
    downloadProgress.value = 0
    val path = LinLanImManager.resolveFileLocal(context, msg) { progress ->
        downloadProgress.value = progress
    }
    mediaLoading.value = false
    // The fallback name is also what the image check tests when the element has no file name.
    val name = msg.fileElem?.fileName ?: "文件"
    if (path.isNullOrBlank()) {
        Toast.makeText(context, "文件暂不可打开", Toast.LENGTH_SHORT).show()
        return
    }
    if (LinLanImManager.isImageFileName(name)) {
        // A path starting with http is still remote, so it is not marked downloaded and progress
        // is cleared to null; a local path sets 100.
        downloaded.value = !path.startsWith("http")
        downloadProgress.value = if (downloaded.value) 100 else null
        onOpenImage(path)
    } else {
        downloaded.value = !path.startsWith("http")
        downloadProgress.value = if (downloaded.value) 100 else null
        onOpenFile(path, name)
    }
}
