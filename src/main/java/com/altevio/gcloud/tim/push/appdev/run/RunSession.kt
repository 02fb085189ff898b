package com.altevio.gcloud.tim.push.appdev.run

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
)
