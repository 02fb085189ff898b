/*
 * Holds the SDK app id in use, replacing non-positive values with the built-in default.
 */
package com.altevio.gcloud.tim.push.appdev.core

object LinLanRuntimeConfig {
    @Volatile
    var sdkAppId: Int = LinLanAppConstants.SDK_APP_ID
        private set

    fun applySdkAppId(value: Int) {
        sdkAppId = value.takeIf { it > 0 } ?: LinLanAppConstants.SDK_APP_ID
    }
}
