/*
 * A closed set of chat media that can be previewed: an image or a video.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

sealed class ChatMediaPreview {
    data class Image(val model: String) : ChatMediaPreview()
    data class Video(val pathOrUrl: String) : ChatMediaPreview()
}
