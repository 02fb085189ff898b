/*
 * After two seconds, reveals the skip option unless the splash has already finished.
 */
package com.altevio.gcloud.tim.push.appdev.ui.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun splashSkipDelay(
    finishedState: MutableState<Boolean>,
    showSkipState: MutableState<Boolean>,
) {
    delay(2000)
    if (!finishedState.value) showSkipState.value = true
}
