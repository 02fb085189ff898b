/*
 * Click handler that inserts an @mention of a group message's sender into the chat input. It
 * appends the display name to the input text and records the name-to-user-id pair in
 * mentionNameToUserId. It also marks the mention picker dismissed and switches off voice input and
 * the emoji panel. Last, it launches FocusInputCoroutine to focus the input and show the keyboard.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MentionSenderClick(
    private val isGroup: Boolean,
    private val msg: V2TIMMessage,
    private val scope: CoroutineScope,
    private val multiSelectMode: MutableState<Boolean>,
    private val groupSendBlocked: MutableState<Boolean>,
    private val input: MutableState<String>,
    private val mentionNameToUserId: MutableState<Map<String, String>>,
    private val mentionPickerDismissed: MutableState<Boolean>,
    private val voiceInputMode: MutableState<Boolean>,
    private val showEmoji: MutableState<Boolean>,
    private val inputFocus: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
) : Function0<Unit> {
    override fun invoke() {
        // Does nothing outside groups, while multi-selecting, on the user's own messages, or when
        // group sending is blocked.
        if (!isGroup || multiSelectMode.value || msg.isSelf || groupSendBlocked.value) return
        val uid = msg.sender ?: ""
        // A null or blank sender is ignored because there is no id to map the mention to.
        if (uid.isBlank()) return
        val display = LinLanImManager.displayNameOfMessage(msg).ifBlank { uid }
        // For example, input "hi" with display "Ann" becomes "hi@Ann ", with a trailing space.
        input.value = input.value + "@" + display + " "
        // Adding a name that is already in the map replaces its user id, so two senders with the
        // same display name map to the later one.
        mentionNameToUserId.value = mentionNameToUserId.value + (display to uid)
        mentionPickerDismissed.value = true
        voiceInputMode.value = false
        showEmoji.value = false
        scope.launch { FocusInputCoroutine(inputFocus, keyboardController).invoke() }
    }
}
