/*
 * Orders messages by ascending timestamp; messages with equal timestamps compare as equal.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import com.tencent.imsdk.v2.V2TIMMessage

import kotlin.comparisons.compareValues

class MergerTimestampComparator : Comparator<V2TIMMessage> {
    override fun compare(o1: V2TIMMessage, o2: V2TIMMessage): Int =
        compareValues(o1.timestamp, o2.timestamp)
}
