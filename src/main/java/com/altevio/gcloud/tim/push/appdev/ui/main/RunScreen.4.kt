package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altevio.gcloud.tim.push.appdev.run.RunSession
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanAccent
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanInkSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun SessionSummaryRow(session: RunSession) {
    Row(Modifier.padding(18.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Column {
            // startedAt is read as epoch milliseconds and shown in the device's default time zone.
            Text(SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format(Date(session.startedAt)), fontWeight = FontWeight.Bold)
            Text("${runTime(session.durationSeconds)} · 查看轨迹", color = LinLanInkSecondary, fontSize = 12.sp)
        }
        // Locale.US keeps a dot as the decimal separator: 5234 m shows as "5.23 km".
        Text(String.format(Locale.US, "%.2f km", session.distanceMeters / 1000.0), color = LinLanAccent, fontWeight = FontWeight.Bold)
    }
}

// Closes the session summary.
private fun closeSummary(summarySession: MutableState<RunSession?>) {
    summarySession.value = null
}

// Closes the session summary, then forwards the selection.
private fun openFromSummary(onOpen: (String, String, Boolean) -> Unit, summarySession: MutableState<RunSession?>, id: String, title: String, flag: Boolean) {
    summarySession.value = null
    onOpen(id, title, flag)
}

// Hides the rationale and asks for fine and coarse location.
private fun requestLocationPermissions(launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, showRationale: MutableState<Boolean>) {
    showRationale.value = false
    launcher.launch(arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"))
}

private fun dismissRationale(showRationale: MutableState<Boolean>) {
    showRationale.value = false
}

private fun dismissRunDialog(showRunDialog: MutableState<Boolean>) {
    showRunDialog.value = false
}

@Composable
private fun LinLanRunStopButton(context: Context, showRunDialog: MutableState<Boolean>, statusText: MutableState<String>, logText: MutableState<String>) {
    // Hides the dialog first, then sends the "stop" command.
    TextButton(onClick = { showRunDialog.value = false; linLanRunScreenCommand(context, statusText, logText, "stop") }) { Text("✓") }
}

@Composable
private fun LinLanRunPauseButton(showRunDialog: MutableState<Boolean>) {
    // Only hides the dialog and sends no command to the run.
    TextButton(onClick = { showRunDialog.value = false }) { Text("Ⅱ") }
}

/**
 * Hours are not wrapped at 24: 3725 s gives 01:02:05 and 90000 s gives 25:00:00.
 */
private fun runTime(seconds: Long) = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
/**
 * Seconds per kilometre, truncated to whole seconds: 1800 s over 5000 m gives 360, shown as 6′00″.
 */
private fun runPace(run: RunSession): String { val s = (run.durationSeconds * 1000 / run.distanceMeters).toLong(); return String.format(Locale.US, "%d′%02d″", s / 60, s % 60) }
@Composable private fun RunMetric(label: String, value: String) { Column { Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold); Text(label, color = Color(0xFFCBD5E1), fontSize = 11.sp) } }
