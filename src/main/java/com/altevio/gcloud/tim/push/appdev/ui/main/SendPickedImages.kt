/*
 * Sends the picked images one at a time, each through a cache copy and an optimistic placeholder
 * that is finished or marked failed. Failures are counted rather than ending the loop.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMMessage
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** 逐张发送去重后的图片，最后提示失败张数 */
internal suspend fun sendPickedImages(
    uris: List<Uri>,
    context: Context,
    receiver: String,
    groupId: String,
    messages: SnapshotStateList<V2TIMMessage>,
    mediaSendProgress: SnapshotStateMap<Int, Int>,
) {
    var failCount = 0
    // Picking the same image twice sends it only once.
    val uniqueUris = uris.distinct()
    for (uri in uniqueUris) {
        // Stops before the next image once the coroutine is cancelled.
        currentCoroutineContext().ensureActive()
        // A failed copy counts as a failure and creates no placeholder.
        val localPath = copyUriToCache(context, uri, "img_") ?: run {
            failCount++
            continue
        }
        // Reset for each image, so callbacks never touch the previous image's placeholder.
        var pending: V2TIMMessage? = null
        runCatching {
            LinLanImManager.sendImageMessage(
                localPath,
                receiver,
                groupId,
                {
                    pending = it
                    addOptimisticMedia(messages, mediaSendProgress, it)
                },
                { progress -> updateOptimisticMedia(mediaSendProgress, pending, progress) },
            )
        }.onSuccess { sent ->
            finishOptimisticMedia(messages, mediaSendProgress, pending, sent)
        }.onFailure {
            failOptimisticMedia(mediaSendProgress, pending)
            failCount++
        }
    }
    // One summary toast for the whole batch; for example, 2 failures out of 5 images shows the
    // count 2.
    if (failCount > 0) {
        Toast.makeText(context, "$failCount 张图片发送失败，可点击失败消息重试", Toast.LENGTH_LONG).show()
    }
}
