package com.altevio.gcloud.tim.push.appdev.run

/** A track point (latitude, longitude, time, segment). */
data class TrackPoint(
    val latitude: Double,
    val longitude: Double,
    val time: Long,
    val segment: Int,
)
