/*
 * Saves the trimmed draft either as the group name or as the user's own name card in this group,
 * depending on editName. The Compose state is updated only after the manager call returns, and
 * message shows the result.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMGroupInfo

internal suspend fun saveGroupDetail(
    decodedGroupId: String?,
    editName: androidx.compose.runtime.MutableState<Boolean>,
    draft: androidx.compose.runtime.MutableState<String>,
    groupName: androidx.compose.runtime.MutableState<String>,
    selfNameCard: androidx.compose.runtime.MutableState<String>,
    message: androidx.compose.runtime.MutableState<String?>,
    editNameCard: androidx.compose.runtime.MutableState<Boolean>,
) {
    runCatching {
        if (editName.value) {
            val info = V2TIMGroupInfo().apply {
                groupID = decodedGroupId
                this.groupName = draft.value.trim()
            }
            LinLanImManager.setGroupInfo(info)
            // The local name changes only if setGroupInfo did not throw.
            groupName.value = draft.value.trim()
        } else {
            // If decodedGroupId is null, !! throws, and runCatching turns that into a failure
            // message.
            LinLanImManager.setSelfGroupNameCard(decodedGroupId!!, draft.value.trim())
            selfNameCard.value = draft.value.trim()
        }
    }.onSuccess {
        message.value = "已保存"
        // Both edit flags are cleared only on success; on failure they keep their values.
        editName.value = false
        editNameCard.value = false
    }.onFailure { message.value = it.message }
}
