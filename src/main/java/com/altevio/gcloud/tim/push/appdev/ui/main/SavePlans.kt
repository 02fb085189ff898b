/*
 * Writes the given plan list through the current store, and throws IllegalArgumentException if no
 * store is set yet.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.runtime.MutableState
import com.altevio.gcloud.tim.push.appdev.run.RunPlan
import com.altevio.gcloud.tim.push.appdev.run.RunPlanStore

internal suspend fun savePlans(
    next: List<RunPlan>,
    store: MutableState<RunPlanStore?>,
) {
    requireNotNull(store.value).save(next)
}
