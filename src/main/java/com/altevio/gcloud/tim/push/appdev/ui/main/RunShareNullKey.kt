package com.altevio.gcloud.tim.push.appdev.ui.main

/**
 * A key function that returns null for every input item.
 */
private object RunShareNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
