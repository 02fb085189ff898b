/*
 * Maps an index to the key of items[index] using the given key function.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

class LinLanCreateGroupItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key.invoke(items[index])

}
