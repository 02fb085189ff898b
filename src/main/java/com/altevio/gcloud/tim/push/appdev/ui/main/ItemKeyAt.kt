package com.altevio.gcloud.tim.push.appdev.ui.main

/**
 * Key selector for [LazyListScope.items] that extracts the key from the
 * specified [items] list using an index.
 * Maps a list index to the key of the item there.
 *
 * @param key The key selector providing key for item value.
 * @property items A list of items containing needed keys.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    override operator fun invoke(index: Any?): Any? {
        // Accepts any Number and truncates it to Int, so 2.7 reads index 2; null or non-numbers
        // throw.
        return invoke(index = (index as Number).toInt())
    }

    /**
     * Returns key for item value at the given [index] from [items] list.
     *
     * @param index The index of an item in items list.
     * index must lie within items.
     */
    operator fun invoke(index: Int): Any? {
        // An out-of-range index throws.
        return key(items[index])
    }
}
