/*
 * Renders one recorded run as a clickable row that links that run to a given plan. A click asks
 * PlanRules to link them and swaps the result into the plan list by matching id. It then hands the
 * new list to saveRunPlans along with the shared busy, loaded, error and store state. The call
 * also passes a callback that clears the linking selection.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altevio.gcloud.tim.push.appdev.run.PlanRules
import com.altevio.gcloud.tim.push.appdev.run.RunPlan
import com.altevio.gcloud.tim.push.appdev.run.RunPlanStore
import com.altevio.gcloud.tim.push.appdev.run.RunSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

internal class RunPlanItemContent(
    private val items: List<Any>,
    private val plan: RunPlan,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val plans: MutableState<List<RunPlan>>,
    private val linking: MutableState<RunPlan?>,
    private val loaded: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val store: MutableState<RunPlanStore?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The item at this index is assumed to be a RunSession; any other type throws
        // ClassCastException.
        val run = items[index] as RunSession
        // The start time is shown as hours and minutes, so a start at 7:05 in the morning gives
        // 07:05.
        val time =
            SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(run.startedAt))
        // Meters become kilometers with two decimals, so 5234 meters shows as 5.23.
        val km =
            String.format(Locale.US, "%.2f", run.distanceMeters / 1000.0)
        Text(
            text = "$time · $km 公里  ›",
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !busy.value) {
                        // If linking throws, its message goes into the error state and nothing is
                        // saved; clicks are disabled while busy is true.
                        runCatching { PlanRules.link(plans.value, plan, run) }
                            .onSuccess { next ->
                                val updated =
                                    plans.value.map { item ->
                                        if (item.id == plan.id) next else item
                                    }
                                saveRunPlans(
                                    scope,
                                    loaded,
                                    busy,
                                    error,
                                    store,
                                    plans,
                                    updated,
                                ) {
                                    linking.value = null
                                }
                            }.onFailure { value -> error.value = value.message }
                    }.padding(16.dp),
        )
    }
}
