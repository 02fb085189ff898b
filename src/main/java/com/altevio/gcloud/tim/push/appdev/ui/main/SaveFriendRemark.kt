/*
 * Saves a friend's remark through LinLanImManager. On success it leaves edit mode and reports the
 * update; on failure messageState gets the exception message, which may be null.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

// 保存好友备注，成功后退出编辑状态。
internal suspend fun saveFriendRemark(
    decodedId: String,
    remarkState: MutableState<String>,
    editingRemarkState: MutableState<Boolean>,
    messageState: MutableState<String?>
) {
    runCatching {
        // Only the saved value is trimmed; remarkState keeps the text as typed.
        LinLanImManager.setFriendRemark(decodedId, remarkState.value.trim())
    }.onSuccess {
        editingRemarkState.value = false
        messageState.value = "备注已更新"
    }.onFailure { throwable ->
        messageState.value = throwable.message
    }
}
