/*
 * Holds the upload and access URLs, plus the file metadata, returned for one chat attachment.
 */
package com.altevio.gcloud.tim.push.appdev.data.network

data class ChatAttachmentPresignResult(
    val fileId: String,
    val fileName: String,
    val putUrl: String,
    val downloadUrl: String,
    val previewUrl: String,
    val contentType: String,
    val isVideo: Boolean
)
