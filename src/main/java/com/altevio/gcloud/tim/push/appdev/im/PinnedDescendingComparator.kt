/*
 * Orders pinned conversations before unpinned ones by swapping the operands of compareValues. Two
 * conversations with the same pinned state compare as 0.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMConversation

internal class PinnedDescendingComparator : Comparator<V2TIMConversation> {
    override fun compare(a: V2TIMConversation, b: V2TIMConversation) =
        compareValues(b.isPinned, a.isPinned)
}
