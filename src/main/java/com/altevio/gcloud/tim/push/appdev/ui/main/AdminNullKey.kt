/*
 * Content-type function that ignores its argument and returns null for any item.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

@Suppress("EXPERIMENTAL_FEATURE_WARNING")
object AdminNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
