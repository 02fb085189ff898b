/*
 * Turns an image path into preview state by writing ChatMediaPreview.Image into the shared
 * MutableState, replacing whatever value it held.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState

/**
 * 图片预览回调类。
 */
internal class ImagePreviewCallback(
    private val mediaPreview: MutableState<ChatMediaPreview?>
) : (String) -> Unit {
    override fun invoke(path: String) {
        mediaPreview.value = ChatMediaPreview.Image(path)
    }
}
