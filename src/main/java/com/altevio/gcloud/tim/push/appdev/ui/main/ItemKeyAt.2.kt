package com.altevio.gcloud.tim.push.appdev.ui.main

/**
 * Maps a list index to the key of the item there.
 */
internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
