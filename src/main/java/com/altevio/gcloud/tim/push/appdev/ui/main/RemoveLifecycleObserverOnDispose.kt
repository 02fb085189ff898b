/*
 * When the effect is disposed, removes the given observer from the chat lifecycle owner's
 * lifecycle, so it stops receiving lifecycle events after the composable leaves.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RemoveLifecycleObserverOnDispose(
    private val chatLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        chatLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
