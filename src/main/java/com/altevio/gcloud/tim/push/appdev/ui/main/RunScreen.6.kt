package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altevio.gcloud.tim.push.appdev.run.RoutePosition
import com.altevio.gcloud.tim.push.appdev.run.RunSession
import com.altevio.gcloud.tim.push.appdev.ui.theme.linLanAccent
import com.altevio.gcloud.tim.push.appdev.ui.theme.linLanInk
import com.altevio.gcloud.tim.push.appdev.ui.theme.linLanInkSecondary
import com.altevio.gcloud.tim.push.appdev.ui.theme.linLanSurface
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.min

private fun DrawScope.drawRoutePreview(points: List<RoutePosition>) {
    val gridColor = linLanInkSecondary.copy(alpha = 0.1f)
    // Five lines per axis at 0, ¼, ½, ¾ and 1, including both edges.
    repeat(5) { step ->
        val ratio = step / 4f
        drawLine(gridColor, Offset(size.width * ratio, 0f), Offset(size.width * ratio, size.height), 1.dp.toPx())
        drawLine(gridColor, Offset(0f, size.height * ratio), Offset(size.width, size.height * ratio), 1.dp.toPx())
    }
    val side = min(size.width, size.height)

    // Maps a normalized route position into the centered square drawing area.
    fun RoutePosition.toOffset(side: Float): Offset =
        Offset(
            x = (size.width - side) / 2f + x * side,
            y = (size.height - side) / 2f + y * side,
        )

    // Only points in the same segment are joined, so a gap between segments stays undrawn. A
    // single point gives no pairs and shows just the markers.
    points.zipWithNext().forEach { (start, end) ->
        if (start.segment == end.segment) {
            drawLine(
                color = linLanAccent,
                start = start.toOffset(side),
                end = end.toOffset(side),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
    if (points.isNotEmpty()) {
        drawCircle(linLanInk, 6.dp.toPx(), points.first().toOffset(side))
        // The white circle is drawn first, a little larger, so it rings the accent dot on top.
        drawCircle(Color.White, 7.dp.toPx(), points.last().toOffset(side))
        drawCircle(linLanAccent, 4.dp.toPx(), points.last().toOffset(side))
    }
}

@Composable
private fun RunProgressSummary(records: List<RunSession>) {
    // Midnight of this week's Monday.
    val weekStart = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (day + 5) % 7 is the number of days
        // since Monday. Monday (2) gives 0, and Sunday (1) gives 6, so a Sunday counts as the end
        // of the week.
        add(Calendar.DAY_OF_YEAR, -((get(Calendar.DAY_OF_WEEK) + 5) % 7))
    }.timeInMillis
    // Sessions with no points are left out of the distance, the session count and the day count.
    val weeklySessions = records.filter { it.startedAt >= weekStart && it.points.isNotEmpty() }
    val weeklyDistanceKm = weeklySessions.sumOf { it.distanceMeters } / 1_000.0
    // Days are keyed by calendar date in the default time zone, as the Calendar above uses.
    // Several sessions on one date count as one day.
    val activeDays = weeklySessions.map {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(it.startedAt))
    }.distinct().size

    Surface(shape = RoundedCornerShape(20.dp), color = linLanSurface) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("本周的每一步", fontWeight = FontWeight.Bold)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    String.format(Locale.US, "%.2f 公里", weeklyDistanceKm),
                    color = linLanAccent,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "${weeklySessions.size} 次运动 · $activeDays 天打卡",
                    color = linLanInkSecondary,
                    fontSize = 13.sp,
                )
            }
            Text("完成运动 → 查看记录 → 分享给朋友", color = linLanInkSecondary, fontSize = 12.sp)
        }
    }
}
