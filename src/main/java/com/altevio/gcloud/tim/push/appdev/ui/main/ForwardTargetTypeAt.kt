/*
 * Maps a list index to the content type of items[i] by applying contentType to it.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

class ForwardTargetTypeAt(
    private val contentType: (ForwardTarget) -> Any,
    private val items: List<ForwardTarget>,
) : (Int) -> Any {
    override fun invoke(i: Int) = contentType(items[i])
}
