package com.altevio.gcloud.tim.push.appdev.ui.main

// Yields null for every item
object ContactTabNullContentType : (Any?) -> Any? {
    /**
     * Fits ContactTabItemContentType's selector; ContactTabItemKey needs a non-null (Any?) -> Any.
     */
    override fun invoke(item: Any?): Any? = null
}
