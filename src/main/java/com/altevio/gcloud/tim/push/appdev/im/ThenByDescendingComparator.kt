package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMConversation

// Ties of the primary comparator are ordered by orderKey, descending.
internal class ThenByDescendingComparator(
    private val primary: Comparator<V2TIMConversation>
) : Comparator<V2TIMConversation> {

    override fun compare(a: V2TIMConversation, b: V2TIMConversation): Int {
        val firstResult = primary.compare(a, b)
        if (firstResult != 0) return firstResult
        // Comparing b before a gives descending order; equal orderKeys return 0, so a stable sort
        // keeps their input order.
        return compareValues(b.orderKey, a.orderKey)
    }
}
