/*
 * Lets a DisposableEffect detach a lifecycle observer from its owner when the effect is disposed,
 * so the observer stops receiving lifecycle events.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverRemovalDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
