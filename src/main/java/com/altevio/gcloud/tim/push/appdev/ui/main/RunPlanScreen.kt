/*
 * Drives the run plan screen. Plans, their store and saved run records are loaded on the IO
 * dispatcher, and the load runs again whenever the attempt counter changes. Adding, deleting and
 * unlinking each build a new plan list and hand it to saveRunPlans, which writes it on IO and
 * publishes it only after the write succeeds. Two nullable states and one boolean open the link,
 * delete and add dialogs, while busy disables the action buttons during a save.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.run.PlanRules
import com.altevio.gcloud.tim.push.appdev.run.RunPlan
import com.altevio.gcloud.tim.push.appdev.run.RunPlanStore
import com.altevio.gcloud.tim.push.appdev.run.RunSession
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanCanvas
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanDanger
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanInkSecondary
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanSurface
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Saves [next] through the store; only once the plans have loaded, so a failed load is never
 * overwritten with an empty list. The shown plans change only when the save succeeds.
 */
internal fun saveRunPlans(
    scope: CoroutineScope,
    loaded: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    store: MutableState<RunPlanStore?>,
    plans: MutableState<List<RunPlan>>,
    next: List<RunPlan>,
    onDone: () -> Unit,
) {
    // Taps while a save is running, or before the first load succeeds, are ignored without any
    // message.
    if (!loaded.value || busy.value) return
    // Set before launching, so buttons bound to busy are disabled right away and a second tap hits
    // the guard above.
    busy.value = true
    error.value = null
    scope.launch {
        // Any exception from the write lands in onFailure; one without a message shows the fixed
        // retry text.
        runCatching { withContext(Dispatchers.IO) { savePlans(next, store) } }
            .onSuccess { plans.value = next; onDone() }
            .onFailure { error.value = it.message ?: "保存失败，请重试" }
        // Cleared after success and failure alike, so a failed save leaves the buttons usable
        // again.
        busy.value = false
    }
}

/** Run plans: a target per day, a saved record linked to it, progress against the target. */
@Composable
fun LinLanRunPlanScreen(onBack: () -> Unit, onOpenRecords: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { mutableStateOf<RunPlanStore?>(null) }
    val plans = remember { mutableStateOf(emptyList<RunPlan>()) }
    val records = remember { mutableStateOf(emptyList<RunSession>()) }
    val loaded = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val linking = remember { mutableStateOf<RunPlan?>(null) }
    val deleting = remember { mutableStateOf<RunPlan?>(null) }
    val adding = remember { mutableStateOf(false) }
    val attempt = remember { mutableIntStateOf(0) }

    // Keyed on attempt, so the retry button runs this load again by incrementing it.
    LaunchedEffect(attempt.intValue) {
        runCatching {
            // The session lookup runs inside runCatching too, so a failure there also shows the
            // load error.
            val owner = LinLanAppContainer.sessionStore().currentSession().userId
            withContext(Dispatchers.IO) { loadRunPlanData(context, owner) }
        }.onSuccess { (s, p, r) ->
            store.value = s
            plans.value = p
            records.value = r
            // loaded becomes true last and only on success; saveRunPlans and the add button both
            // depend on it.
            loaded.value = true
        }.onFailure { error.value = "读取运动计划失败" }
    }
    Column(
        Modifier.fillMaxSize().background(LinLanCanvas).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack, content = backIconText)
            Text("运动计划", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
        error.value?.let { Text(it, color = LinLanDanger) }
        // Retry appears only when nothing has loaded and an error is showing; it clears the error
        // first, so the next failure sets it again.
        if (!loaded.value && error.value != null) TextButton({ error.value = null; attempt.intValue++ }, content = retryButtonText)
        Button({ adding.value = true }, enabled = loaded.value && !busy.value, content = addPlanText)
        // Sorting is for display only; the held list keeps its own order, and edits map or filter
        // that unsorted list.
        plans.value.sortedBy { it.day }.forEach { plan ->
            val record = records.value.firstOrNull { it.startedAt == plan.recordId }
            Surface(shape = RoundedCornerShape(18.dp), color = LinLanSurface) {
                Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${plan.day} · ${plan.activity} ${String.format(Locale.US, "%.1f", plan.target)} ${plan.unit}", fontWeight = FontWeight.Bold)
                    if (plan.note.isNotBlank()) Text(plan.note, color = LinLanInkSecondary, fontSize = 12.sp)
                    // The progress fraction is scaled and truncated: 0.456 shows as 45%.
                    Text("完成 ${(PlanRules.progress(plan, record) * 100).toInt()}%", color = LinLanInkSecondary, fontSize = 12.sp)
                    Row {
                        if (plan.recordId != null) {
                            TextButton(onOpenRecords, content = viewLinkedTrackText)
                            TextButton({
                                // Unlinking copies the matching plan with recordId null and passes
                                // an empty onDone, since no dialog needs closing.
                                saveRunPlans(scope, loaded, busy, error, store, plans, plans.value.map { if (it.id == plan.id) it.copy(recordId = null) else it }) {}
                            }, enabled = !busy.value, content = unlinkText)
                        } else {
                            TextButton({ linking.value = plan }, enabled = !busy.value, content = linkSportText)
                        }
                        TextButton({ deleting.value = plan }, enabled = !busy.value, content = deleteText)
                    }
                }
            }
        }
        // Leaves through onBack, like the back button at the top.
        TextButton(onBack, content = goRunText)
    }
    linking.value?.let { plan ->
        val dayRecords: List<Any> = records.value.filter { PlanRules.day(it.startedAt) == plan.day }
        // dayRecords holds only the records whose start time falls on the plan's day according to
        // PlanRules.day.
        val content = RunPlanItemContent(dayRecords, plan, scope, busy, plans, linking, loaded, error, store)
        AlertDialog(
            onDismissRequest = { linking.value = null },
            title = { Text("${plan.day} 的运动记录") },
            text = {
                LazyColumn(Modifier.heightIn(max = 300.dp)) {
                    // The hint row appears alongside zero record rows, so the dialog is never
                    // blank.
                    if (dayRecords.isEmpty()) item { Text("当天还没有保存的运动记录") }
                    // Records are keyed by startedAt, the same value a linked plan stores as
                    // recordId.
                    items(dayRecords.size, key = RunPlanItemKey({ (it as RunSession).startedAt }, dayRecords)) { index -> content(this, index) }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton({ linking.value = null }, content = cancelSheetText) },
        )
    }
    // The dialog closes only through onDone after a successful save; on failure it stays open and
    // the error shows in the plan list behind it.
    deleting.value?.let { plan ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = deleteQuestionText,
            text = deleteHintText,
            confirmButton = {
                TextButton({ saveRunPlans(scope, loaded, busy, error, store, plans, plans.value.filter { it.id != plan.id }) { deleting.value = null } }, content = deleteConfirmText)
            },
            dismissButton = { TextButton({ deleting.value = null }, content = cancelDialogText) },
        )
    }
    if (adding.value) {
        // These remembers live inside the if, so the fields start over each time the dialog opens:
        // today's date, with an empty target and note.
        val day = remember { mutableStateOf(PlanRules.day(System.currentTimeMillis())) }
        val target = remember { mutableStateOf("") }
        val note = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { adding.value = false },
            title = savePlanText,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(day.value, { day.value = it }, label = dateLabelText, singleLine = true)
                    OutlinedTextField(target.value, { target.value = it }, label = { Text("目标（公里）") }, singleLine = true)
                    OutlinedTextField(note.value, { note.value = it }, label = remarkLabelText)
                    error.value?.let { Text(it, color = LinLanDanger, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                TextButton({
                    // An invalid date or target is refused by PlanRules when the list is encoded.
                    val plan = RunPlan(day = day.value.trim(), target = target.value.toDoubleOrNull() ?: 0.0, note = note.value.trim())
                    // A target that does not parse becomes 0.0 before saving. The dialog closes
                    // only on success, and a failure shows inside it through the error line.
                    saveRunPlans(scope, loaded, busy, error, store, plans, plans.value + plan) { adding.value = false }
                }, enabled = !busy.value) { Text("保存") }
            },
            dismissButton = { TextButton({ adding.value = false }, content = cancelEditText) },
        )
    }
}
