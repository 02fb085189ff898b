/*
 * Broadcast receiver that keeps a Compose Boolean state in step with whether the GPS provider is
 * enabled, so UI reading that state recomposes when it changes.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import androidx.compose.runtime.MutableState

internal class LocationStateReceiver(
    private val locations: LocationManager,
    private val locationEnabled: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        // The intent is not read; the state is re-queried on each broadcast, so repeated
        // broadcasts simply write the current value again.
        locationEnabled.value = locations.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }
}
