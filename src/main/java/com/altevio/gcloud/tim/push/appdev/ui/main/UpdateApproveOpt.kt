/*
 * Turns the chosen approve option into the SDK value and saves it on the group through the IM
 * manager. On success, that value replaces the state and a confirmation text is set; on failure,
 * the error message is set.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMGroupInfo

internal suspend fun updateApproveOpt(
    approveOpt: MutableIntState,
    decodedGroupId: String,
    message: MutableState<String?>,
) {
    // Map the selected option to the SDK's group approve option value
    val sdkApproveOpt = when (approveOpt.intValue) {
        // Choices 1 and 2 become 0 and 1, and anything else becomes 2.
        1 -> 0
        2 -> 1
        else -> 2
    }
    runCatching {
        val info = V2TIMGroupInfo().apply {
            groupID = decodedGroupId
            groupApproveOpt = sdkApproveOpt
        }
        LinLanImManager.setGroupInfo(info)
    }
        .onSuccess {
            // The state now holds the SDK number, so a choice of 1 is stored as 0.
            approveOpt.intValue = sdkApproveOpt
            message.value = "已更新邀请方式"
        }
        .onFailure { message.value = it.message }
}
