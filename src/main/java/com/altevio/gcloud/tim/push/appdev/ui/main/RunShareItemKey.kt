package com.altevio.gcloud.tim.push.appdev.ui.main

/**
 * Maps a list index to a key by applying key to items[index].
 */
private class RunShareItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = key(items[it])
}
