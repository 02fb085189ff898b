/*
 * Maps a list index to the content type of the mention member at that index.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

class MentionLazyItemsContentTypeAt(
    private val contentType: (MentionMember) -> Any?,
    private val items: List<MentionMember>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
