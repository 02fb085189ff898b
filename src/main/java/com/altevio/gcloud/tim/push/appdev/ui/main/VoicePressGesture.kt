/*
 * Handles one press-and-hold voice recording: the first touch closes the emoji and more panels,
 * starts the recorder and turns recording on, then pointer events are followed until release, and
 * finishVoice decides what happens to the recording.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.altevio.gcloud.tim.push.appdev.im.LinLanVoiceRecorder
import com.tencent.imsdk.v2.V2TIMMessage
import kotlinx.coroutines.CoroutineScope

internal suspend fun AwaitPointerEventScope.voicePressGesture(
    context: Context,
    cancelThresholdPx: Float,
    voiceRecording: MutableState<Boolean>,
    showEmoji: MutableState<Boolean>,
    showMorePanel: MutableState<Boolean>,
    voiceCancelMode: MutableState<Boolean>,
    voiceLevel: MutableFloatState,
    voiceRecorder: LinLanVoiceRecorder,
    scope: CoroutineScope,
    receiver: String,
    groupId: String,
    messages: SnapshotStateList<V2TIMMessage>,
    mediaSendProgress: SnapshotStateMap<Int, Int>,
) {
    awaitFirstDown(requireUnconsumed = false)
    // A press while a recording is already active is ignored, so only one recording runs at a
    // time.
    if (voiceRecording.value) return
    showEmoji.value = false
    showMorePanel.value = false
    voiceCancelMode.value = false
    voiceLevel.floatValue = 0.2f
    runCatching { voiceRecorder.start() }
        .onFailure {
            Toast.makeText(context, it.message ?: "录音启动失败", Toast.LENGTH_SHORT).show()
            // Returns before voiceRecording is set, so a failed start leaves no recording state
            // and skips finishVoice.
            return
        }
    voiceRecording.value = true
    var startY = 0f
    var hasStart = false
    var cancel = false
    try {
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull() ?: break
            // The baseline Y comes from the first event after the down, not from the down event
            // itself.
            if (!hasStart) {
                startY = change.position.y
                hasStart = true
            }
            // Sliding up past the threshold switches to cancel mode.
            cancel = (startY - change.position.y) > cancelThresholdPx
            voiceCancelMode.value = cancel
            // Cancel is computed from the release position as well, so lifting the finger while
            // above the threshold discards the recording.
            if (!change.pressed) break
        }
    } finally {
        // This also runs when the gesture coroutine is cancelled, so a started recorder is still
        // handed to finishVoice.
        finishVoice(
            voiceRecorder = voiceRecorder,
            context = context,
            scope = scope,
            voiceRecording = voiceRecording,
            voiceCancelMode = voiceCancelMode,
            voiceLevel = voiceLevel,
            receiver = receiver,
            groupId = groupId,
            messages = messages,
            mediaSendProgress = mediaSendProgress,
            shouldSend = !cancel,
        )
    }
}
