package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altevio.gcloud.tim.push.appdev.run.RunSession
import java.util.Locale

/**
 * Shows distance, duration, pace and point count of currentRun; selectedRun only changes the
 * title.
 */
@Composable
private fun RunSummary(
    currentRun: RunSession,
    selectedRun: MutableState<RunSession?>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null selection means the live run is shown; any selected run switches the title to the
        // track review.
        Text(
            text = if (selectedRun.value == null) "户外跑步 / 步行" else "运动轨迹回顾",
            color = Color(0xFFCBD5E1),
            fontSize = 13.sp,
        )

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
            // Locale.US keeps the decimal point a dot on every device locale; metres become
            // kilometres to two places, so 1234 m shows as "1.23".
            Text(
                text = String.format(Locale.US, "%.2f", currentRun.distanceMeters / 1000.0),
                color = Color.White,
                fontSize = 50.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(text = " 公里", color = Color(0xFFC4EF69), modifier = Modifier.padding(bottom = 10.dp))
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            RunMetric("运动时长", runTime(currentRun.durationSeconds))
            // Pace is only shown once at least 10 m have been covered.
            RunMetric("平均配速", if (currentRun.distanceMeters >= 10.0) runPace(currentRun) else "—")
            RunMetric("轨迹点", currentRun.points.size.toString())
        }
    }
}

private fun openLocationSettings(context: Context) {
    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    context.startActivity(intent)
}

private fun deselectRunOnClick(session: RunSession, selectedRun: MutableState<RunSession?>) {
    selectedRun.value = session
}

/**
 * Setting a non-null run switches RunSummary's title to the review heading.
 */
private fun selectRunOnClick(session: RunSession, selectedRun: MutableState<RunSession?>) {
    selectedRun.value = session
}
