/*
 * Orders messages newest first, so a larger timestamp sorts before a smaller one.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMMessage

internal class TimestampDescendingComparator : Comparator<V2TIMMessage> {
    override fun compare(left: V2TIMMessage, right: V2TIMMessage): Int =
        (right.timestamp).compareTo(left.timestamp)
}
