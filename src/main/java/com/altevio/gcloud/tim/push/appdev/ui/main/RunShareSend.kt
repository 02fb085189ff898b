/*
 * Builds a run share from the session using the two include flags. It sends the share as a card to
 * either one user or one group. The outcome is reported through the onSent callback and the error
 * state.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.run.RunSession
import com.altevio.gcloud.tim.push.appdev.run.RunShare

internal suspend fun sendRunShare(
    session: RunSession,
    recipient: RunRecipient,
    includeShape: MutableState<Boolean>,
    includeLocations: MutableState<Boolean>,
    onSent: (String, String, Boolean) -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    // Exceptions from building or sending are caught here, so onSent runs only when both succeed.
    runCatching {
        val share = RunShare.from(
            session,
            includeShape = includeShape.value,
            includeLocationPoints = includeLocations.value
        )
        LinLanImManager.sendRunCard(
            share,
            c2cUserID = if (recipient.group) null else recipient.id,
            groupID = if (recipient.group) recipient.id else null
        )
    }.onSuccess { _ ->
        val conversationId = (if (recipient.group) "group_" else "c2c_") + recipient.id
        onSent(conversationId, recipient.name, recipient.group)
    }.onFailure { throwable ->
        error.value = throwable.message ?: "发送失败，请重试"
    }
    // Busy is reset after success and failure alike; this function only ever sets it to false.
    busy.value = false
}
