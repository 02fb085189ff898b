/*
 * Adapts a per-message key function to an index-based lambda for lazy list keys.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import com.tencent.imsdk.v2.V2TIMMessage

class MergerItemKey(
    private val key: (V2TIMMessage) -> Any?,
    private val items: List<V2TIMMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
