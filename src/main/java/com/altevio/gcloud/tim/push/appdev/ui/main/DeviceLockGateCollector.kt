/*
 * Adapts a flow of strings into device-lock refreshes: every emission calls refreshDeviceLock with
 * the same preferences and three Compose states.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceLockGateCollector<T>(
	private val prefs: SharedPreferences,
	private val accountIdState: MutableState<String>,
	private val lockedState: MutableState<Boolean>,
	private val readyState: MutableState<Boolean>,
) : FlowCollector<String> {
	/**
	 * The emitted value is ignored; only the arrival of an emission matters.
	 */
	override suspend fun emit(value: String) {
		refreshDeviceLock(prefs, accountIdState, lockedState, readyState)
	}
}
