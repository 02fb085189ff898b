/*
 * Turns a per-target key function into an index-based one by looking up items[i].
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

class ForwardTargetKeyAt(
    private val key: (ForwardTarget) -> Any,
    private val items: List<ForwardTarget>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
