/*
 * Click handler that passes the user's IM id and display name to the friend-detail callback; when
 * no callback is supplied, invoking it does nothing.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import com.altevio.gcloud.tim.push.appdev.data.model.SearchUserResult

private class OpenFriendDetailAction(
    private val onOpenFriendDetail: ((userId: String, displayName: String) -> Unit)?,
    private val user: SearchUserResult
) : () -> Unit {
    override fun invoke() = openFriendDetail()

    private fun openFriendDetail() {
        onOpenFriendDetail?.invoke(user.imUserId, user.displayName)
    }
}
