/*
 * Turns a per-item key function into an index-based key lookup.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

class ContactTabItemKey(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
