/*
 * Adapts a per-item content-type function to an index-based lookup over items.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

class ContactTabItemContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
