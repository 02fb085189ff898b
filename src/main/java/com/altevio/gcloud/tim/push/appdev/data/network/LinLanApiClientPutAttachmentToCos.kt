/*
 * Uploads a local file by HTTP PUT to a presigned URL through uploadClient, declaring the given
 * content type on body and header.
 */
package com.altevio.gcloud.tim.push.appdev.data.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

internal suspend fun LinLanApiClient.putAttachmentToCos(
    filePath: String,
    contentType: String,
    putUrl: String
) {
    val file = File(filePath)
    // Checked first so a missing file fails with ApiException before any request is sent.
    if (!file.exists()) throw ApiException("文件不存在")
    val request = Request.Builder()
        .url(putUrl)
        .put(file.asRequestBody(contentType.toMediaType()))
        .header("Content-Type", contentType)
        .build()
    // use closes the response; any non-2xx status becomes ApiException carrying the code.
    uploadClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw ApiException("上传失败(${response.code})")
    }
}
