/*
 * Compose effect cleanup that undoes two registrations made elsewhere: on dispose it unregisters
 * the location broadcast receiver from the context and removes the lifecycle observer.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LocationReceiverDisposable(
    private val context: Context,
    private val receiver: LocationStateReceiver,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Android throws IllegalArgumentException here if this receiver is not registered on this
        // context, so dispose must follow a matching registration.
        context.unregisterReceiver(receiver)
        lifecycle.removeObserver(observer)
    }
}
