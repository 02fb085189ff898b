/*
 * Uploads a local file to object storage and then sends a chat text message that describes it.
 * uploadAndSend runs the steps in a fixed order: request a signed upload, PUT the file, mark the
 * upload complete, build the message text, then send it. The helpers derive a MIME type from the
 * file extension, a conversation id from the receiver or group, and a readable size string. The
 * object holds only constants, so no state is shared between calls.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import com.tencent.imsdk.v2.V2TIMMessage
import java.io.File
import java.util.Locale
import org.json.JSONObject

object LinLanCosLargeAttachment {
    const val ENABLED = false
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes.
     */
    const val NATIVE_LIMIT_BYTES = 100L * 1024L * 1024L

    /**
     * Goes at the start of the message's last line, directly followed by the JSON payload.
     */
    private const val MARKER_PREFIX = "CN_ATTACHMENT_V1:"

    // Routing large files through COS is currently switched off.
    fun shouldRouteToCos(fileSize: Long): Boolean {
        return false
    }

    fun fileSize(path: String): Long {
        val file = File(path)
        // A missing file yields 0, and formatSize turns 0 into an empty string.
        return if (file.exists()) file.length() else 0L
    }

    fun contentType(fileName: String): String {
        val lower = fileName.lowercase(Locale.ROOT)
        // Only the suffix is matched, ignoring case: "CLIP.MOV" gives video/quicktime. A name with
        // no known extension gets application/octet-stream.
        return when {
            lower.endsWith(".mp4") -> "video/mp4"
            lower.endsWith(".mov") -> "video/quicktime"
            lower.endsWith(".m4v") -> "video/x-m4v"
            lower.endsWith(".webm") -> "video/webm"
            lower.endsWith(".3gp") || lower.endsWith(".3gpp") -> "video/3gpp"
            lower.endsWith(".avi") -> "video/x-msvideo"
            lower.endsWith(".mkv") -> "video/x-matroska"
            lower.endsWith(".pdf") -> "application/pdf"
            lower.endsWith(".zip") -> "application/zip"
            lower.endsWith(".png") -> "image/png"
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
            else -> "application/octet-stream"
        }
    }

    fun isVideoFileName(fileName: String): Boolean {
        return contentType(fileName).startsWith("video/")
    }

    fun conversationId(receiver: String?, groupId: String?): String {
        // The group takes precedence when both ids are set. When neither is set the result is "",
        // which uploadAndSend rejects.
        if (!groupId.isNullOrBlank()) return "group_$groupId"
        if (!receiver.isNullOrBlank()) return "c2c_$receiver"
        return ""
    }

    fun buildTextMessage(
        fileId: String,
        fileName: String,
        fileSize: Long,
        contentType: String,
        isVideo: Boolean
    ): String {
        val title = if (isVideo) "视频文件已上传，点击卡片预览或下载" else "文件已上传，点击卡片预览或下载"
        val sizeText = formatSize(fileSize)
        val body = if (sizeText.isEmpty()) fileName else "$fileName ($sizeText)"
        val payload = JSONObject()
            .put("file_id", fileId)
            .put("name", fileName)
            .put("size", fileSize)
            .put("is_video", isVideo)
            .put("content_type", contentType)
        // Produces three lines: the title, the name with its size, then the marker followed by the
        // compact JSON.
        return "$title\n$body\n$MARKER_PREFIX$payload"
    }

    fun formatSize(size: Long): String {
        if (size <= 0L) return ""
        val mb = size.toDouble() / (1024.0 * 1024.0)
        // 1,572,864 bytes gives mb = 1.5 and "1.5MB". 512 bytes gives "0.5KB". The default locale
        // sets the decimal separator.
        if (mb >= 1024.0) {
            return String.format("%.1fGB", mb / 1024.0)
        }
        if (mb >= 1.0) {
            return String.format("%.1fMB", mb)
        }
        val kb = size.toDouble() / 1024.0
        return String.format("%.1fKB", kb)
    }

    suspend fun uploadAndSend(
        api: LinLanApiClient = LinLanAppContainer.apiClient(),
        path: String,
        fileName: String,
        receiver: String?,
        groupId: String?,
        isVideo: Boolean = false
    ): V2TIMMessage {
        val file = File(path)
        if (!file.exists()) {
            throw Exception("文件不存在")
        }
        // The size is read once and reused for both the presign request and the message.
        val fileSize = file.length()
        val conversationId = conversationId(receiver, groupId)
        if (conversationId.isBlank()) {
            throw Exception("会话信息不完整")
        }
        val contentType = contentType(fileName)
        // The file counts as video if the caller says so or its extension maps to a video/ type.
        val treatAsVideo = isVideo || contentType.startsWith("video/")
        val sign = api.presignChatAttachment(conversationId, fileName, fileSize, contentType, treatAsVideo)
        // The content type returned by the server is preferred, with the local guess used when it
        // is blank.
        api.putAttachmentToCos(
            putUrl = sign.putUrl,
            filePath = path,
            contentType = sign.contentType.ifBlank { contentType }
        )
        // Runs only after the PUT returns. If any earlier call throws, neither this nor the send
        // happens.
        api.completeChatAttachment(sign.fileId)
        // The caller's name wins, and the server's name is used only when the caller passed a
        // blank one.
        val finalName = fileName.ifBlank { sign.fileName }
        val text = buildTextMessage(
            fileId = sign.fileId,
            fileName = finalName,
            fileSize = fileSize,
            contentType = sign.contentType.ifBlank { contentType },
            isVideo = treatAsVideo || sign.isVideo
        )
        return LinLanImManager.sendTextMessage(
            text = text,
            receiver = receiver,
            groupId = groupId
        )
    }
}
