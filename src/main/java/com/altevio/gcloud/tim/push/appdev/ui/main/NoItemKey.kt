/*
 * A function object that returns a null key for every item.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

internal object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
