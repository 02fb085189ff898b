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
    private val multiSelectModeDelegate: MutableState<Boolean>,
    private val groupSendBlockedDelegate: MutableState<Boolean>,
    private val inputDelegate: MutableState<String>,
    private val mentionNameToUserIdDelegate: MutableState<Map<String, String>>,
    private val mentionPickerDismissedDelegate: MutableState<Boolean>,
    private val voiceInputModeDelegate: MutableState<Boolean>,
    private val showEmojiDelegate: MutableState<Boolean>,
    private val inputFocus: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
) : Function0<Unit> {
    override fun invoke() {
        // Does nothing outside groups, in multi-select, on own messages, or while group sending is
        // blocked.
        if (!isGroup || multiSelectModeDelegate.value || msg.isSelf || groupSendBlockedDelegate.value) return
        val uid = msg.sender ?: ""
        if (uid.isBlank()) return
        val display = LinLanImManager.displayNameOfMessage(msg).ifBlank { uid }
        // Appends a mention, so input "hi" becomes "hi@Alice ". The map is keyed by display name,
        // so a repeated name keeps the newest uid.
        inputDelegate.value = inputDelegate.value + "@" + display + " "
        mentionNameToUserIdDelegate.value = mentionNameToUserIdDelegate.value + (display to uid)
        // Closes the picker, voice mode and emoji panel before the input takes focus.
        mentionPickerDismissedDelegate.value = true
        voiceInputModeDelegate.value = false
        showEmojiDelegate.value = false
        scope.launch { FocusInputCoroutine(inputFocus, keyboardController).invoke() }
    }
}
