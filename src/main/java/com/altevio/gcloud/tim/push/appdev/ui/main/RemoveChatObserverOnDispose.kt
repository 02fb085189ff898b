/*
 * Removes a lifecycle observer from its owner when the enclosing Compose DisposableEffect is
 * disposed.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class RemoveChatObserverOnDispose(
  private val owner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

  override fun dispose() {
    // Otherwise the owner keeps calling the observer after the composable is gone.
    owner.lifecycle.removeObserver(observer)
  }
}
