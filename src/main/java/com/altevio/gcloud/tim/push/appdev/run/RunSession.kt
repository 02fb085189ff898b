package com.altevio.gcloud.tim.push.appdev.run

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Defaults describe an idle session with no points and an empty owner.
 */
data class RunSession(
    val startedAt: Long = 0L,
    val durationSeconds: Long = 0L,
    val distanceMeters: Double = 0.0,
    val points: List<TrackPoint> = emptyList(),
    val active: Boolean = false,
    val paused: Boolean = false,
    val segment: Int = 0,
    val message: String = "准备出发",
    val owner: String = "",
) {
    /** Distance over recorded time; 0 while no time has passed. */
    val averageSpeedKmh: Double get() = if (durationSeconds > 0) distanceMeters / durationSeconds * 3.6 else 0.0

    /** One line for lists and cards, e.g. "12月16日 08:30 · 5.23 公里 · 31:05". */
    val summary: String get() = String.format(Locale.US, "%s · %.2f 公里 · %d:%02d",
        SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format(Date(startedAt)), distanceMeters / 1000.0, durationSeconds / 60, durationSeconds % 60)
}
