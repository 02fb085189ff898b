package com.altevio.gcloud.tim.push.appdev.ui.main

// Content type for the mention picker's rows: always null.
object MentionNullContentType : (Any?) -> Nothing? {
    /**
     * Every row gets the same (null) content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
