/*
 * Once the disposable effect is disposed, sets the alert center's active conversation id back to
 * null.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.DisposableEffectResult
import com.altevio.gcloud.tim.push.appdev.notify.LinLanMessageAlertCenter

class ClearActiveConversationOnDispose : DisposableEffectResult {
    override fun dispose() {
        LinLanMessageAlertCenter.activeConversationId = null
    }
}
