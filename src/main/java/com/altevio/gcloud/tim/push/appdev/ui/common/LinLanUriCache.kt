/*
 * Stages content-resolver data as a file under cacheDir/chat_media.
 */
package com.altevio.gcloud.tim.push.appdev.ui.common

import android.content.Context
import android.net.Uri
import java.io.File

/** 将 [android.net.Uri] 指向的内容复制到应用缓存目录，返回文件路径；失败时返回 null。 */
object LinLanUriCache {
    fun copyToCache(context: Context, uri: Uri, prefix: String = "media_"): String? {
        return runCatching {
            val dir = File(context.cacheDir, "chat_media").apply { mkdirs() }
            val file = File(dir, prefix + System.currentTimeMillis())
            // With no stream, the inline non-local return yields null before any file exists, and
            // thrown open or copy errors also become null through getOrNull.
            context.contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            } ?: return null
            file.absolutePath
        }.getOrNull()
    }
}
