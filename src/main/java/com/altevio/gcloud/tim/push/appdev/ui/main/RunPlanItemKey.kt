/*
 * Turns a per-item key function into one that takes a list index.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

@Suppress("ConstructorParameterNaming")
internal class RunPlanItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
