/*
 * Maps a list index to the key of the mention member at that index.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

class MentionLazyItemsKeyAt(
    private val key: (MentionMember) -> Any?,
    private val items: List<MentionMember>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
