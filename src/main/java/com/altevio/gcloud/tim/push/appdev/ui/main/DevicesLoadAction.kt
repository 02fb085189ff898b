/*
 * Wraps a devices-and-challenges load in a no-argument callback: construction captures the scope,
 * the busy and error flags, the api client and both list states.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Callback wrapper like DeviceProtectionLoadAction; one loader receives both the devices and the
 * challenges state.
 */
internal class DevicesLoadAction(
	private val scope: CoroutineScope,
	private val busyState: MutableState<Boolean>,
	private val errorState: MutableState<String?>,
	private val api: LinLanApiClient,
	private val devicesState: MutableState<List<JSONObject>>,
	private val challengesState: MutableState<List<JSONObject>>,
) : () -> Unit {
	/**
	 * Nothing is cached between calls, so every invoke starts another linLanDevicesLoad with the
	 * same captured states.
	 */
	override fun invoke() {
		linLanDevicesLoad(scope, busyState, errorState, api, devicesState, challengesState)
	}
}
