package com.altevio.gcloud.tim.push.appdev.ui.main

// Default key/content type for lazy items: always null.
object LazyItemsNullKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list fall back to position-based keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
