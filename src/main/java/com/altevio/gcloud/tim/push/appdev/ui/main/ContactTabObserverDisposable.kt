/*
 * Detaches the given lifecycle observer from its owner when the enclosing disposable effect ends,
 * so it stops getting lifecycle events.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ContactTabObserverDisposable(
    val lifecycleOwner: LifecycleOwner,
    val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
