package com.altevio.gcloud.tim.push.appdev.push

import android.content.Context

/**
 * Vendor push registration. The app ships no vendor push SDK, so no provider takes a registration;
 * messages reach the user through the in-app alerts alone.
 */
object LinLanPushManager {
    /** Returns whether a provider registered [userId]: never, as none is available. */
    fun registerIfAvailable(context: Context, userId: String): Boolean = false

    /** Nothing was registered, so there is nothing to undo; never throws (logout calls it unguarded). */
    fun unregister() = Unit
}
