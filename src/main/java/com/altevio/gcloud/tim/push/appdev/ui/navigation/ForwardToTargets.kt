/*
 * Sends one forward payload to every chosen conversation in turn, using merged or one-by-one
 * forwarding according to the payload's merge flag. It then shows a Toast with the tally and pops
 * the back stack, whatever the outcome.
 */
package com.altevio.gcloud.tim.push.appdev.ui.navigation

import android.content.Context
import android.widget.Toast

import androidx.navigation.NavHostController

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.ui.main.ForwardPayload
import com.altevio.gcloud.tim.push.appdev.ui.main.ForwardTarget

/**
 * 把 [ForwardPayload] 依次发送到 [targets]。
 * 逐条转发 → [LinLanImManager.forwardMessagesOneByOne]；合并转发（`merge=true`）→ [LinLanImManager.forwardMessagesMerged]。
 * 完成后 Toast 并 popBackStack。
 */
suspend fun forwardToTargets(
    targets: List<ForwardTarget>,
    payload: ForwardPayload,
    context: Context,
    navController: NavHostController,
) {
    var ok = 0; var fail = 0
    for (tg in targets) {
        // Each target is wrapped on its own, so a failed target only adds to fail and the loop
        // carries on with the rest.
        runCatching {
            if (payload.merge) {
                LinLanImManager.forwardMessagesMerged(
                    payload.messages,
                    payload.mergeTitle.ifBlank { "聊天记录" },
                    tg.receiver, tg.groupId,
                )
            } else {
                LinLanImManager.forwardMessagesOneByOne(payload.messages, tg.receiver, tg.groupId)
            }
        }.onSuccess { ok++ }.onFailure { fail++ }
    }
    // Example: with three targets and one failure, this yields "成功 2 个，失败 1 个". An empty target
    // list leaves both counts at zero and takes the first branch.
    val msg = when {
        fail == 0 -> "已转发到 ${ok} 个会话"
        ok == 0 -> "转发失败"
        else -> "成功 ${ok} 个，失败 ${fail} 个"
    }
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    navController.popBackStack()
}
