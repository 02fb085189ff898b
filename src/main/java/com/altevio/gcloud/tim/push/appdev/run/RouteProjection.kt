/*
 * Flattens track points into unit-square fractions, centred on their bounding box and scaled so
 * the route fills the middle 80%.
 */
package com.altevio.gcloud.tim.push.appdev.run

import kotlin.math.cos

/** Projects latitude/longitude into a normalized local plane. */
object RouteProjection {
    fun project(points: List<TrackPoint>): List<RoutePosition> {
        if (points.isEmpty()) return emptyList()
        val meanLatitude = points.map { it.latitude }.average()
        val originLongitude = points.first().longitude
        val cosLatitude = cos(Math.toRadians(meanLatitude)).coerceAtLeast(1.0e-6)
        // Adding 540 and taking mod 360 wraps the longitude difference into [-180, 180), so 350
        // becomes -10 across the antimeridian.
        val xs = points.map { ((it.longitude - originLongitude + 540.0) % 360.0 - 180.0) * cosLatitude * 111320.0 }
        val ys = points.map { (it.latitude - meanLatitude) * 111320.0 }
        val centerX = (xs.min() + xs.max()) / 2.0
        val centerY = (ys.min() + ys.max()) / 2.0
        // The floor of 20 keeps a tiny route from being blown up; with xs spanning 100, its ends
        // map to 0.1 and 0.9, and y is flipped so north is up.
        val range = maxOf(xs.max() - xs.min(), ys.max() - ys.min(), 20.0)
        return points.indices.map { index ->
            RoutePosition((0.5 + ((xs[index] - centerX) / range) * 0.8).toFloat(),
                (0.5 - ((ys[index] - centerY) / range) * 0.8).toFloat(), points[index].segment)
        }
    }
}
