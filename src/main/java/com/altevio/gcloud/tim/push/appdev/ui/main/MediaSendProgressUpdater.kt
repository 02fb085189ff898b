/*
 * Progress callback that writes each reported value into the shared state map under its fixed key,
 * so UI reading that entry recomposes.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * 媒体发送进度回调：把进度写入 [SnapshotStateMap] 中对应的 key。
 */
internal class MediaSendProgressUpdater(
    private val mediaSendProgress: SnapshotStateMap<Int, Int>,
    private val key: Int,
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        mediaSendProgress[key] = progress
    }
}
