/*
 * Decides whether a group member's profile may be opened. It looks up the member's role in the
 * cached role map. When the uid is missing, it fetches the whole map again for the group peerId
 * and stores it. It then passes the group access flag and the role to
 * LinLanImManager.canViewMemberProfile. If that allows it, the profile opens; otherwise a toast is
 * shown.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMMessage

internal class MemberProfileClickCoroutine(
    private val uid: String,
    private val onOpenFriendDetail: ((String, String) -> Unit)?,
    private val msg: V2TIMMessage,
    private val context: Context,
    private val groupMemberRoleMap: MutableState<Map<String, Int>>,
    private val peerId: String,
    private val groupProfileAccess: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        var role = groupMemberRoleMap.value[uid]
        if (role == null) {
            // A failed fetch gives an empty map, which still replaces the cache and leaves role
            // null.
            val fetched = runCatching { LinLanImManager.fetchGroupMemberRoleMap(peerId) }.getOrDefault(emptyMap())
            groupMemberRoleMap.value = fetched
            role = fetched[uid]
        }
        val access = groupProfileAccess.value

        // An unknown role is passed as 0.
        if (LinLanImManager.canViewMemberProfile(access, role ?: 0)) {
            // A blank display name falls back to uid.
            onOpenFriendDetail?.invoke(uid, LinLanImManager.displayNameOfMessage(msg).ifBlank { uid })
        } else {
            Toast.makeText(context, "群已禁止查看成员资料", Toast.LENGTH_SHORT).show()
        }
    }
}
