/*
 * When the effect is disposed, calls stopAndDiscard on the recorder and then stops the shared
 * voice message player, so recording and playback end together.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.DisposableEffectResult
import com.altevio.gcloud.tim.push.appdev.im.LinLanVoiceMessagePlayer
import com.altevio.gcloud.tim.push.appdev.im.LinLanVoiceRecorder

class StopVoiceOnDispose(
    private val voiceRecorder: LinLanVoiceRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        voiceRecorder.stopAndDiscard()
        LinLanVoiceMessagePlayer.stop()
    }
}
