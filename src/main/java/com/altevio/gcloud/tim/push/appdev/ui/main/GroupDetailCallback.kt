/*
 * Turns an optional (gid, gTitle) handler into a non-null function, which does nothing when the
 * handler is null.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

/**
 * 打开群详情回调类。
 */
internal class GroupDetailCallback(
    private val onOpenGroupDetail: ((String, String) -> Unit)?
) : (String, String) -> Unit {
    override fun invoke(gid: String, gTitle: String) {
        onOpenGroupDetail?.invoke(gid, gTitle)
    }
}
