/*
 * Resolves a voice message to a playable path, tracks loading and progress, then toggles playback
 * for that message id and shows failures as a toast.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.im.LinLanVoiceMessagePlayer
import com.tencent.imsdk.v2.V2TIMMessage

internal suspend fun playSoundMessage(
    context: Context,
    msg: V2TIMMessage,
    msgId: String,
    mediaLoading: MutableState<Boolean>,
    downloadProgress: MutableState<Int?>,
    downloaded: MutableState<Boolean>,
) {
    mediaLoading.value = true
    // runCatching turns a throwing resolve into null, so mediaLoading is still cleared and the
    // blank check below shows the toast.
    val path = runCatching {
        LinLanImManager.resolveSoundLocal(context, msg) { progress ->
            downloadProgress.value = progress
        }
    }.getOrNull()
    mediaLoading.value = false
    if (path.isNullOrBlank()) {
        Toast.makeText(context, "语音暂不可播放", Toast.LENGTH_SHORT).show()
        return
    }
    // An http path counts as not downloaded, so progress becomes null rather than 100.
    downloaded.value = !path.startsWith("http")
    downloadProgress.value = if (downloaded.value) 100 else null
    runCatching {
        LinLanVoiceMessagePlayer.toggle(
            context,
            msgId,
            path,
        )
    }.onFailure {
        Toast.makeText(context, it.message ?: "语音播放失败", Toast.LENGTH_SHORT).show()
    }
}
