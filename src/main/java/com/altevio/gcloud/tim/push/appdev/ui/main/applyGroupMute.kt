/*
 * Applies the same success/failure flow as the pin helper, but to the group's do-not-disturb flag
 * through the muted state.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager

// Toggle do-not-disturb for a group and report the outcome.
internal suspend fun applyGroupMute(groupId: String?, checked: Boolean, muted: MutableState<Boolean>, message: MutableState<String?>) {
    // A null groupId makes !! throw inside runCatching, so it ends in onFailure rather than
    // crashing.
    runCatching { LinLanImManager.setGroupMute(groupId!!, checked) }
        .onSuccess {
            muted.value = checked
            message.value = if (checked) "已开启免打扰" else "已关闭免打扰"
        }.onFailure { message.value = it.message }
}
