package com.altevio.gcloud.tim.push.appdev.ui.main

/**
 * Content type selector for [LazyListScope.items] that extracts the type from
 * the specified [items] list using an index.
 * Maps a list index to the content type of the item there.
 *
 * @param contentType The content type selector providing type for item value.
 * @property items A list of items containing needed content types.
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    override operator fun invoke(index: Any?): Any? {
        // Forwards to the Int overload; a null or non-Number argument fails the cast and throws.
        return invoke(index = (index as Number).toInt())
    }

    /**
     * Returns content type for item value at the given [index] from [items] list.
     *
     * @param index The index of an item in items list.
     * index must lie within items.
     */
    operator fun invoke(index: Int): Any? {
        // The selector receives the item itself, not its index; an out-of-range index throws.
        return contentType(items[index])
    }
}
