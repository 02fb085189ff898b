/*
 * Same presigned PUT upload as putAttachmentToCos, but always typed image/jpeg and sent through
 * client instead of uploadClient.
 */
package com.altevio.gcloud.tim.push.appdev.data.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

internal suspend fun LinLanApiClient.putFileToCos(
    filePath: String,
    putUrl: String
) {
    val file = File(filePath)
    if (!file.exists()) throw ApiException("文件不存在")
    val request = Request.Builder()
        .url(putUrl)
        .put(file.asRequestBody("image/jpeg".toMediaType()))
        .header("Content-Type", "image/jpeg")
        .build()
    // execute blocks the calling thread until the upload ends; a status outside 200–299 raises
    // ApiException with the code.
    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw ApiException("上传失败(${response.code})")
    }
}
