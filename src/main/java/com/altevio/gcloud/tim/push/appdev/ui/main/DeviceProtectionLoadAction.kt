/*
 * Wraps loadDeviceProtectionSettings as a no-argument function value, so it can be handed to
 * anything expecting a () -> Unit callback.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class DeviceProtectionLoadAction(
	private val scope: CoroutineScope,
	private val busyState: MutableState<Boolean>,
	private val errorState: MutableState<String?>,
	private val api: LinLanApiClient,
	private val settingsState: MutableState<JSONObject>,
) : () -> Unit {
	/**
	 * Each call passes the stored scope, busy and error states, API client and settings state
	 * through unchanged.
	 */
	override fun invoke() {
		loadDeviceProtectionSettings(scope, busyState, errorState, api, settingsState)
	}
}
