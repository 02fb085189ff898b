/*
 * Sends a picked video by copying the Uri into cache, building a poster and duration, then sending
 * via LinLanImManager. Meanwhile an optimistic entry sits in messages, with its progress in
 * mediaSendProgress. The prepared message is kept in preview, so the progress, success and failure
 * callbacks all target that entry.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMMessage
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.sendPickedVideo(
    context: Context,
    uri: Uri,
    receiver: String,
    groupId: String,
    messages: SnapshotStateList<V2TIMMessage>,
    mediaSendProgress: SnapshotStateMap<Int, Int>
) {
    // A failed copy returns with no toast.
    val local = copyUriToCache(context, uri, "vid_") ?: return
    // meta.first is the poster path and meta.second the duration in seconds, as passed below.
    val meta = createVideoSnapshot(context, local) ?: run {
        Toast.makeText(context, "视频封面生成失败", Toast.LENGTH_SHORT).show()
        return
    }
    var preview: V2TIMMessage? = null
    // Send exceptions are caught; on failure, preview stays null if onPrepared never ran.
    runCatching {
        LinLanImManager.sendVideoMessage(
            localPath = local,
            extName = "mp4",
            durationSec = meta.second,
            posterPath = meta.first,
            receiver = receiver,
            groupId = groupId,
            onPrepared = { m ->
                preview = m
                addOptimisticMedia(messages, mediaSendProgress, m)
            },
            onProgress = { p ->
                updateOptimisticMedia(mediaSendProgress, preview, p)
            }
        )
    }.onSuccess { m ->
        finishOptimisticMedia(messages, mediaSendProgress, preview, m)
    }.onFailure { err ->
        failOptimisticMedia(mediaSendProgress, preview)
        Toast.makeText(context, err.message ?: "发送视频失败", Toast.LENGTH_SHORT).show()
    }
}
