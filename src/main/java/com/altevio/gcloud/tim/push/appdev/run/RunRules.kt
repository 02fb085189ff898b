/*
 * Accepts a location fix only if it is accurate, fresh and physically plausible.
 */
package com.altevio.gcloud.tim.push.appdev.run

object RunRules {
    fun accept(
        accuracyMeters: Float,
        ageSeconds: Double,
        hasPrevious: Boolean,
        elapsedSeconds: Double,
        distanceMeters: Double,
    ): Boolean {
        if (!accuracyMeters.isFinite() || accuracyMeters < 0f || accuracyMeters > 40f) return false
        if (!ageSeconds.isFinite() || ageSeconds !in 0.0..15.0) return false
        if (!hasPrevious) return true
        if (!elapsedSeconds.isFinite() || elapsedSeconds <= 0.0) return false
        // After more than 30 s the fix is kept at any distance.
        if (elapsedSeconds > 30.0) return true
        if (!distanceMeters.isFinite() || distanceMeters < 3.0) return false
        // For example, 20 m in 2 s is 10 m/s and is kept, while 30 m in 2 s is 15 m/s and is
        // rejected.
        return distanceMeters / elapsedSeconds <= 12.0
    }
}
