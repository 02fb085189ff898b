/*
 * A content-type function that returns null for every item, whatever its value.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

private object FriendRequestsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
