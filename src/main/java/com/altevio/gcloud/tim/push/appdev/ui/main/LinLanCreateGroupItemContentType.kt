/*
 * Adapts an item-based contentType function to an index-based one by looking up items[index].
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

class LinLanCreateGroupItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType.invoke(items[index])

}
