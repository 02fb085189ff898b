package com.altevio.gcloud.tim.push.appdev.ui.main

// Default per-item function for lazy list items: always yields null
object NullKeyFunction : (Any?) -> Any? {
    /**
     * Every item maps to null, whatever its type or value.
     */
    override fun invoke(item: Any?): Any? = null
}
