/*
 * Turns the chosen add option into the SDK value and saves it on the group through the IM manager.
 * On success, that value is written back to the state and a confirmation text is shown.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMGroupInfo

internal suspend fun updateAddOpt(
    addOpt: MutableIntState,
    decodedGroupId: String,
    message: MutableState<String?>,
) {
    // Map the selected option to the SDK's group add option value
    val sdkAddOpt = when (addOpt.intValue) {
        // Any value other than 1 or 2, including 0, maps to 2.
        1 -> 0
        2 -> 1
        else -> 2
    }
    runCatching {
        val info = V2TIMGroupInfo().apply {
            groupID = decodedGroupId
            groupAddOpt = sdkAddOpt
        }
        LinLanImManager.setGroupInfo(info)
    }
        .onSuccess {
            // From here the state holds the SDK number, so a choice of 2 is stored as 1.
            addOpt.intValue = sdkAddOpt
            message.value = "已更新加群方式"
        }
        .onFailure { message.value = it.message }
}
