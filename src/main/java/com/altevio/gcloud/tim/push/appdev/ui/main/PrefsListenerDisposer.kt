/*
 * Lets a DisposableEffect unregister a preference change listener when the effect is disposed, so
 * the listener stops receiving updates.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class PrefsListenerDisposer(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
