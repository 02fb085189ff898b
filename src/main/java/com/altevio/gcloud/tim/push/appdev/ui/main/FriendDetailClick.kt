/*
 * Click handler that passes the friend's user ID and the display name chosen by the caller to
 * onOpenFriendDetail.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import com.tencent.imsdk.v2.V2TIMFriendInfo

internal class FriendDetailClick(
    val onOpenFriendDetail: (String, String) -> Unit,
    val friend: V2TIMFriendInfo,
    val name: String?,
) : () -> Unit {
    override fun invoke() {
        onOpenFriendDetail(friend.userID, name!!)
    }
}
