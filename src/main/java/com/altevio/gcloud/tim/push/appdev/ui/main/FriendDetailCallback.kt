/*
 * Turns an optional (userId, name) handler into a non-null function, which does nothing when the
 * handler is null.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

/**
 * 打开好友详情回调类。
 */
internal class FriendDetailCallback(
    private val onOpenFriendDetail: ((String, String) -> Unit)?
) : (String, String) -> Unit {
    override fun invoke(userId: String, name: String) {
        onOpenFriendDetail?.invoke(userId, name)
    }
}
