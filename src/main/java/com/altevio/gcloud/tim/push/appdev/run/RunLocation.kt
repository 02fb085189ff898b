package com.altevio.gcloud.tim.push.appdev.run

/** A WGS84 position a shared run may carry (its start or end). */
data class RunLocation(val latitude: Double, val longitude: Double)
