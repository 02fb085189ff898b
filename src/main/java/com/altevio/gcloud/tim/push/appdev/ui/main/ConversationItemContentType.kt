/*
 * Maps a list index to a content type by applying contentType to the conversation at that index.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import com.tencent.imsdk.v2.V2TIMConversation

internal class ConversationItemContentType(
    private val contentType: (V2TIMConversation) -> Any?,
    private val items: List<V2TIMConversation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
