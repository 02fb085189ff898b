/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

private class FriendRequestKeyProvider(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key.invoke(items[index])
}
