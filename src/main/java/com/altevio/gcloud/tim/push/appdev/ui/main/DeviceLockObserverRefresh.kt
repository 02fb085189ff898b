/*
 * Holds preferences and three Compose states so a coroutine can rerun refreshDeviceLock with them
 * on demand through refresh.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class DeviceLockObserverRefresh(
	private val prefs: SharedPreferences,
	private val accountIdState: MutableState<String>,
	private val lockedState: MutableState<Boolean>,
	private val readyState: MutableState<Boolean>,
) {
	suspend fun refresh() {
		refreshDeviceLock(prefs, accountIdState, lockedState, readyState)
	}
}
