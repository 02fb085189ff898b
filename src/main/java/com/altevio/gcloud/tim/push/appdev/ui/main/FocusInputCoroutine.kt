/*
 * Suspending step that yields once, then requests focus for the input and shows the soft keyboard
 * when a controller exists.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.yield

internal class FocusInputCoroutine(
    private val inputFocus: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
) {
    suspend operator fun invoke() {
        // Yields so that work already queued on the dispatcher runs before focus is requested.
        yield()
        inputFocus.requestFocus()
        keyboardController?.show()
    }
}
