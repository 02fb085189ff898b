/*
 * Opens a chat for a joined group, passing its group ID prefixed with "group_" and the title; a
 * null title throws.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import com.tencent.imsdk.v2.V2TIMGroupInfo

private class JoinedGroupOpenChatAction(
    private val onOpenChat: (targetId: String, title: String, isGroup: Boolean) -> Unit,
    private val group: V2TIMGroupInfo,
    private val title: String?,
    ) : () -> Unit {
    override fun invoke() {
        onOpenChat("group_${group.groupID}", title!!, true)
    }
}
