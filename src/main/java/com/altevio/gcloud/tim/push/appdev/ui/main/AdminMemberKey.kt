/*
 * Maps a list position to a key by applying the key function to that index's item.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

@Suppress("EXPERIMENTAL_FEATURE_WARNING")
class AdminMemberKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
