/*
 * Adapts a per-message content-type function to the index-based lambda a lazy list expects.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import com.tencent.imsdk.v2.V2TIMMessage

class MergerItemContentType(
    private val contentType: (V2TIMMessage) -> Any?,
    private val items: List<V2TIMMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
