/*
 * Resolves a playable path for a video message while the shared loading flag is set. It then hands
 * a non-blank path to onOpenVideo, or shows a short toast.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMMessage

import kotlinx.coroutines.CoroutineScope

class MergerVideoOpener(
    private val context: Context,
    private val msg: V2TIMMessage,
    private val onOpenVideo: (String) -> Unit,
    private val loading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loading.value = true
        val p = LinLanImManager.resolveVideoPlayable(context, msg)
        // Clearing the flag before branching means onOpenVideo runs with loading already false.
        loading.value = false
        // Null and blank paths both count as unplayable.
        if (!p.isNullOrBlank()) onOpenVideo(p) else {
            Toast.makeText(context, "视频暂不可播放", Toast.LENGTH_SHORT).show()
        }
    }
}
