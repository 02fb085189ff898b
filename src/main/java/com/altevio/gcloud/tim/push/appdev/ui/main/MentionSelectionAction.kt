package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState

/** Inserts the selected group member into the composer as a mention. */
internal class MentionSelectionAction(
    private val member: MentionMember,
    private val input: MutableState<String>,
    private val mentionNameToUserId: MutableState<Map<String, String>>,
    private val mentionPickerDismissed: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each instance is bound to one member, so the click handler needs no arguments. The composer
     * states change only through applyMentionSelection.
     */
    override fun invoke() {
        applyMentionSelection(input, mentionNameToUserId, mentionPickerDismissed, member)
    }
}
