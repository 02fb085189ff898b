/*
 * A radio-button callback that selects its recipient: invoking it, or calling selectRecipient
 * directly, sets target to item.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState

private class SelectRecipientRadioAction(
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
