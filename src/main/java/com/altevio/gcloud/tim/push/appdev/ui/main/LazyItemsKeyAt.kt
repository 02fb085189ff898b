/*
 * Maps a list index to the key computed for the item at that index.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

class LazyItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
