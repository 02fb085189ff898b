package com.altevio.gcloud.tim.push.appdev.ui.main

// Default key / content type for list items: none.
object MergerItemNoKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument; a null key lets the list key items by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
