/*
 * Item function that ignores its argument and always returns null.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
