/*
 * Orders messages by ascending timestamp, for use with sorting functions that take a Comparator.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMMessage
import kotlin.comparisons.compareValues

internal class MergeForwardTimestampComparator : Comparator<V2TIMMessage> {
    override fun compare(a: V2TIMMessage, b: V2TIMMessage): Int =
        compareValues(a.timestamp, b.timestamp)
}
