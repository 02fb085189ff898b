/*
 * Wraps linLanRealnameLoad in a no-argument lambda that captures the scope and states, letting a
 * UI callback trigger the real-name status load.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal fun linLanRealnameLoadAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: LinLanApiClient,
    status: MutableState<JSONObject?>
): () -> Unit = {
    linLanRealnameLoad(scope, busy, error, api, status)
}
