/*
 * Loads everything the run plan screen needs for one owner: the store itself, its saved plans and
 * the owner's recorded runs.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import com.altevio.gcloud.tim.push.appdev.run.RunPlan
import com.altevio.gcloud.tim.push.appdev.run.RunPlanStore
import com.altevio.gcloud.tim.push.appdev.run.RunRecords
import com.altevio.gcloud.tim.push.appdev.run.RunSession

suspend fun loadRunPlanData(
    context: Context,
    owner: String,
): Triple<RunPlanStore, List<RunPlan>, List<RunSession>> {
    val store = RunPlanStore(context, owner)
    val loaded = store.load()
    // Sessions with no points, or with a zero or negative duration, are dropped before returning.
    val records =
        RunRecords.list(context, owner, false)
            .filter { it.points.isNotEmpty() && it.durationSeconds > 0L }
    return Triple(store, loaded, records)
}
