/*
 * Re-sends one message in a coroutine and tracks its progress in a shared map keyed by the
 * message's identity hash. On success it removes the progress entry and swaps the returned message
 * into the list. On failure it sets the entry to -1 and shows the error in a toast.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 重试发送消息的回调类：重新发送并更新进度与消息列表。
 */
internal class RetrySendAction(
    private val msg: V2TIMMessage,
    private val mediaSendProgress: SnapshotStateMap<Int, Int>,
    private val scope: CoroutineScope,
    private val messages: SnapshotStateList<V2TIMMessage>,
    private val context: Context
) : () -> Unit {
    override fun invoke() { startRetry() }
    fun startRetry() {
        // The key comes from object identity, not msgID, so anyone reading the map must hash this
        // same instance.
        val progressKey = System.identityHashCode(msg)
        // Resetting to 0 first overwrites any earlier -1 failure mark before the retry starts.
        mediaSendProgress[progressKey] = 0
        scope.launch {
            runCatching {
                LinLanImManager.retrySendMessage(msg) { progress -> mediaSendProgress[progressKey] = progress }
            }
                .onSuccess { out ->
                    mediaSendProgress.remove(progressKey)
                    // The match is by reference or msgID. When neither matches, the index is -1
                    // and the list stays unchanged.
                    val i = messages.indexOfFirst { it === msg || it.msgID == msg.msgID }
                    if (i >= 0) messages[i] = out
                }
                .onFailure { e ->
                    // -1 标记发送失败
                    mediaSendProgress[progressKey] = -1
                    Toast.makeText(context, e.message ?: "重试失败", Toast.LENGTH_SHORT).show()
                }
        }
    }
}
