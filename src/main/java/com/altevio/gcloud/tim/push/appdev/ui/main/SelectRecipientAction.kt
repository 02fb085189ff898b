/*
 * A click callback that stores its recipient in the shared selection state; invoke and
 * selectRecipient perform the same assignment.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState

private class SelectRecipientAction(
    private val item: RunRecipient,
    private val target: MutableState<RunRecipient?>
) : () -> Unit {
    override fun invoke() {
        selectRecipient()
    }

    fun selectRecipient() {
        target.value = item
    }
}
