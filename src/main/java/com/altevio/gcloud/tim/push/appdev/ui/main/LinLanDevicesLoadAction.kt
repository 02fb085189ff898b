/*
 * Wraps linLanDevicesLoad in a no-argument lambda that captures the scope and states. A UI
 * callback can then start the load, and nothing runs until the lambda is invoked.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal fun linLanDevicesLoadAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: LinLanApiClient,
    devices: MutableState<List<JSONObject>>,
    challenges: MutableState<List<JSONObject>>
): () -> Unit = {
    linLanDevicesLoad(scope, busy, error, api, devices, challenges)
}
