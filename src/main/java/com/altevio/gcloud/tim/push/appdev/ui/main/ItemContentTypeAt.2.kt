package com.altevio.gcloud.tim.push.appdev.ui.main

/**
 * Maps a list index to the content type of the item there.
 */
internal class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
