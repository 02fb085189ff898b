/*
 * Turns a per-item content type function into one that takes a list index.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

@Suppress("ConstructorParameterNaming")
private class RunPlanItemType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
