package com.altevio.gcloud.tim.push.appdev

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.altevio.gcloud.tim.push.appdev.run.RunTrackingService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The device's side of a run, for tests and the start command: the system running
 * RunTrackingService for the commands the app sends it, the permission prompt, GPS fixes and the
 * passing of time.
 */
class RunDevice {
    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    private val locations get() = context.getSystemService(LocationManager::class.java)
    var service: ServiceController<RunTrackingService>? = null
        private set

    init {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** Hands the commands sent to RunTrackingService to the one running service, as the system would. */
    fun deliver() {
        while (true) {
            val intent = shadowOf(context).nextStartedService ?: return
            if (intent.component?.className != RunTrackingService::class.java.name) continue
            val running = service ?: Robolectric.buildService(RunTrackingService::class.java, intent).create().also { service = it }
            running.withIntent(intent).startCommand(0, 1)
        }
    }

    /**
     * The user allows what the system permission prompt asks for. The answer goes in as the system
     * gives it (dispatchRequestPermissionsResult), which also ends the activity's pending request,
     * so that a later prompt is shown rather than refused at once. From Android 11 on, the system
     * ignores a prompt that asks for background location together with foreground location, and
     * answers it all denied.
     */
    fun allow(activity: Activity) {
        val request = checkNotNull(shadowOf(activity).lastRequestedPermission) { "no permission prompt" }
        val asked = request.requestedPermissions
        val ignored = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Manifest.permission.ACCESS_BACKGROUND_LOCATION in asked &&
            Manifest.permission.ACCESS_FINE_LOCATION in asked
        if (!ignored) shadowOf(context).grantPermissions(*asked)
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) { if (ignored) -1 else 0 })
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, request.requestCode, answer)
    }

    /** Lets [seconds] pass on the device clock (the main looper runs what falls due meanwhile). */
    fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** A GPS fix taken now, 5 m accurate unless told. */
    fun fix(latitude: Double, longitude: Double, accuracy: Float = 5f) {
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.accuracy = accuracy
            it.time = System.currentTimeMillis()
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        pass(0)
    }

    fun stop() {
        service?.destroy()
    }
}
