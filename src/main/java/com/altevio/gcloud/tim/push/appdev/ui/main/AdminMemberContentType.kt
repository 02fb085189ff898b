/*
 * Maps a list position to a content type by applying the wrapped function to the item at that
 * index.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

@Suppress("EXPERIMENTAL_FEATURE_WARNING")
class AdminMemberContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
