/*
 * Sends one security-setting change to the API and mirrors the request's progress and outcome into
 * Compose states.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import org.json.JSONObject

internal class DeviceProtectionUpdate(
	private val busyState: MutableState<Boolean>,
	private val errorState: MutableState<String?>,
	private val api: LinLanApiClient,
	private val key: String,
	private val enabled: Boolean,
	private val settingsState: MutableState<JSONObject>,
) {
	/**
	 * Busy is set and any earlier error cleared before the request, and busy is reset at the end,
	 * so it returns to false after both success and failure.
	 */
	suspend fun run() {
		setDeviceProtectionBusy(busyState, true)
		setDeviceProtectionError(errorState, null)
		val result = runCatching {
			api.updateSecuritySetting(key, enabled)
		}
		if (result.isSuccess) {
			setDeviceProtectionSettings(settingsState, result.getOrThrow())
		}
		// On failure the settings state keeps its prior value and the exception's message, which
		// may be null, becomes the error.
		result.exceptionOrNull()?.let { err ->
			setDeviceProtectionError(errorState, err.message)
		}
		setDeviceProtectionBusy(busyState, false)
	}
}
