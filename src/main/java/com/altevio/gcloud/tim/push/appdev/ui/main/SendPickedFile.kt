/*
 * Sends one picked file as an IM message with an optimistic placeholder. The file is first copied
 * into the cache. sendFileMessage's first callback adds the pending message to messages, and its
 * progress updates go to mediaSendProgress. The result then either finishes the placeholder or
 * marks it failed and shows a toast.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMMessage

internal suspend fun sendPickedFile(
    uri: Uri,
    context: Context,
    receiver: String,
    groupId: String,
    messages: SnapshotStateList<V2TIMMessage>,
    mediaSendProgress: SnapshotStateMap<Int, Int>,
) {
    // Strips any remaining slash, so a segment like "primary:Download/a.pdf" yields "a.pdf"; with
    // no segment the name is "file".
    val name = uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    // A failed copy returns silently, with no placeholder and no toast.
    val path = copyUriToCache(context, uri, "file_") ?: return
    var pending: V2TIMMessage? = null
    runCatching {
        LinLanImManager.sendFileMessage(
            path,
            name,
            receiver,
            groupId,
            {
                // Kept so progress and the final outcome refer to this placeholder; it stays null
                // if sending fails before this callback.
                pending = it
                addOptimisticMedia(messages, mediaSendProgress, it)
            },
            { progress -> updateOptimisticMedia(mediaSendProgress, pending, progress) },
        )
    }.onSuccess { sent ->
        finishOptimisticMedia(messages, mediaSendProgress, pending, sent)
    }.onFailure { error ->
        failOptimisticMedia(mediaSendProgress, pending)
        Toast.makeText(context, error.message ?: "发送文件失败", Toast.LENGTH_SHORT).show()
    }
}
