/*
 * Detaches a lifecycle observer from its owner when a Compose DisposableEffect is disposed, so the
 * observer does not outlive the effect.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
