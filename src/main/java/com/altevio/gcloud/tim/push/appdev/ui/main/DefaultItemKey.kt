package com.altevio.gcloud.tim.push.appdev.ui.main

/**
 * Default selector for [LazyListScope.items] that returns null for every item.
 * 默认对任意 item 返回 null
 */
object DefaultItemKey : Function1<Any?, Any?> {
    /**
     * The item is ignored, so every item gets a null key.
     */
    override operator fun invoke(item: Any?): Any? = null
}
