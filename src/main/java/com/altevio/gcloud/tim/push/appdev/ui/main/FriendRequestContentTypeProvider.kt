/*
 * Turns a per-item content-type function into a lookup by index into a fixed list.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

private class FriendRequestContentTypeProvider(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int) = contentType(items[index])
}
