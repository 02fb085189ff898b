/*
 * A report form: the user picks one of reportReasons, may add a note, and presses the button,
 * which runs a SubmitReportAction built from this screen's state. The selected reason is kept by
 * its key, not by its title. The submitting flag is shared with that action, and it locks both the
 * reason rows and the button.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.altevio.gcloud.tim.push.appdev.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.MoneyOff
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.NoAdultContent
import androidx.compose.material.icons.filled.Report
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer

/** The reasons a user or group can be reported for; the title is what the backend receives. */
internal val reportReasons = listOf(
    ReportReason("spam", "垃圾广告", Icons.Filled.Campaign, Color(0xFFFF9500)),
    ReportReason("fraud", "欺诈骗钱", Icons.Filled.MoneyOff, Color(0xFFFF3B30)),
    ReportReason("porn", "色情低俗", Icons.Filled.NoAdultContent, Color(0xFFAF52DE)),
    ReportReason("abuse", "辱骂骚扰", Icons.Filled.Report, Color(0xFFFF2D55)),
    ReportReason("illegal", "违法违规", Icons.Filled.Gavel, Color(0xFF5856D6)),
    ReportReason("other", "其他", Icons.Filled.MoreHoriz, Color(0xFF8E8E93)),
)

/** 举报：选择原因、填写补充说明后提交，成功后返回。 */
@Composable
fun LinLanReportScreen(
    targetId: String,
    targetType: String,
    targetName: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Fetched once and kept across recompositions, so a redraw does not look the client up again.
    val api = remember { LinLanAppContainer.apiClient() }
    // Empty until a reason is picked; submitting stays disabled until then.
    val selected = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // Shared with the submit action. While it is true, the rows and the button are disabled and
    // the button shows its in-progress label.
    val submitting = remember { mutableStateOf(false) }
    // The action receives the state holders themselves, not copies of their values. Its keys are
    // only the target and onBack, so changing the reason or the note does not rebuild it.
    val submit = remember(targetId, targetType, targetName, onBack) {
        SubmitReportAction(context, scope, selected, submitting, api, targetId, targetType, targetName, description, onBack)
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("举报") }, navigationIcon = { LinLanNavBackButton(onBack) }) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text("举报对象：$targetName", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            Text("请选择举报原因", color = MaterialTheme.colorScheme.outline)
            // Each row is one selectable target; tapping it stores the reason's key, for example
            // "spam", in selected.
            reportReasons.forEach { reason ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = selected.value == reason.key,
                            enabled = !submitting.value,
                            onClick = { selected.value = reason.key },
                        )
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon is decorative; the title next to it already names the reason.
                    Icon(reason.icon, contentDescription = null, tint = reason.tint)
                    Text(reason.title, Modifier.weight(1f).padding(start = 12.dp))
                    // onClick is null, so the radio only shows the state and the row's selectable
                    // handles the tap.
                    RadioButton(selected = selected.value == reason.key, onClick = null)
                }
            }
            Spacer(Modifier.height(8.dp))
            // The note is optional; the button's enabled state ignores it, so an empty note can
            // still be submitted.
            OutlinedTextField(
                value = description.value,
                onValueChange = { description.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("补充说明（选填）") },
                minLines = 3,
            )
            Spacer(Modifier.height(16.dp))
            // Pressing calls the remembered submit action. The button is disabled while a
            // submission is running, as well as before a reason is picked.
            Button(
                onClick = submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = selected.value.isNotEmpty() && !submitting.value,
            ) { Text(if (submitting.value) "提交中…" else "提交举报") }
        }
    }
}
