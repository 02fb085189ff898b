/*
 * Asks the backend, with authentication, for presigned upload details for a chat attachment; the
 * returned putUrl and contentType match the arguments putAttachmentToCos takes.
 */
package com.altevio.gcloud.tim.push.appdev.data.network

import org.json.JSONObject

internal suspend fun LinLanApiClient.presignChatAttachment(
    conversationId: String,
    fileName: String,
    fileSize: Long,
    contentType: String,
    isVideo: Boolean
): ChatAttachmentPresignResult {
    val body = JSONObject()
        .put("conversation_id", conversationId)
        .put("file_name", fileName)
        .put("file_size", fileSize)
        .put("content_type", contentType)
        .put("is_video", isVideo)
    val data = postData("/upload/attachment/presign", body, auth = true)
    // If the server leaves file_name or content_type blank, the caller's values are kept, and an
    // absent is_video falls back to the requested flag; fileId and the three URLs become empty
    // strings when missing.
    return ChatAttachmentPresignResult(
        fileId = data.optString("file_id"),
        fileName = data.optString("file_name").ifBlank { fileName },
        putUrl = data.optString("put_url"),
        downloadUrl = data.optString("download_url"),
        previewUrl = data.optString("preview_url"),
        contentType = data.optString("content_type").ifBlank { contentType },
        isVideo = data.optBoolean("is_video", isVideo)
    )
}
