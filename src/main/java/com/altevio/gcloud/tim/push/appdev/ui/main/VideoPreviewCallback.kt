/*
 * Turns a video path into preview state by writing ChatMediaPreview.Video into the shared
 * MutableState, replacing whatever value it held.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState

/**
 * 视频预览回调类。
 */
internal class VideoPreviewCallback(
    private val mediaPreview: MutableState<ChatMediaPreview?>
) : (String) -> Unit {
    override fun invoke(path: String) {
        mediaPreview.value = ChatMediaPreview.Video(path)
    }
}
