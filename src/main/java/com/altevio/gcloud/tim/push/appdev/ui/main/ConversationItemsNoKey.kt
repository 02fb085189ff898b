package com.altevio.gcloud.tim.push.appdev.ui.main

/**
 * Always returns null, so items have no explicit key and are identified by position.
 */
internal object ConversationItemsNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
