package com.altevio.gcloud.tim.push.appdev.ui.main

/**
 * Always returns null, so every conversation row has the same (null) content type.
 */
internal object ConversationNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
