/*
 * Sends an approve or deny decision for one device challenge, then reloads the device and
 * challenge lists through linLanDevicesRefresh. busy stays true throughout, and any failure's
 * message lands in error.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import org.json.JSONObject

internal suspend fun decideDeviceChallenge(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: LinLanApiClient,
    item: JSONObject,
    choice: Pair<Boolean, Boolean>,
    devices: MutableState<List<JSONObject>>,
    challenges: MutableState<List<JSONObject>>
) {
    // The pair unpacks in order: first is approve, second is trustDevice.
    val (approve, trustDevice) = choice
    busy.value = true
    error.value = null
    runCatching {
        // optLong yields 0 when the item lacks a usable id, so the request still goes out with
        // that value.
        api.decideChallenge(item.optLong("id"), approve, trustDevice)
        linLanDevicesRefresh(api, devices, challenges)
    }.onFailure {
        error.value = it.message
    }
    busy.value = false
}
