package com.altevio.gcloud.tim.push.appdev.run

/** 트랙 포인트 (위도·경도·시각·세그먼트). */
data class TrackPoint(
    val latitude: Double,
    val longitude: Double,
    val time: Long,
    val segment: Int,
)
