/*
 * Revokes one device by its device_id. If the item is the current device, the user is logged out;
 * otherwise both lists are refreshed.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import org.json.JSONObject

internal suspend fun revokeLinLanDevice(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: LinLanApiClient,
    item: JSONObject,
    devices: MutableState<List<JSONObject>>,
    challenges: MutableState<List<JSONObject>>
) {
    busy.value = true
    error.value = null
    runCatching {
        api.revokeDevice(item.optString("device_id"))
        if (item.optBoolean("is_current")) {
            LinLanAppContainer.authRepository().logout()
            // This leaves only the lambda, not the function, so busy is still reset to false
            // below.
            return@runCatching
        }
        linLanDevicesRefresh(api, devices, challenges)
    }.onFailure {
        error.value = it.message
    }
    busy.value = false
}
