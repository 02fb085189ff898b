/*
 * Sorts selectable contacts by display name without regard to case, by comparing lowercased
 * copies, so "bob" and "Bob" tie.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager.SelectableContact

internal class SelectableContactComparator : Comparator<SelectableContact> {
    override fun compare(a: SelectableContact, b: SelectableContact): Int =
        compareValues(a.displayName.lowercase(), b.displayName.lowercase())
}
