/*
 * Records a run as a foreground service, driven by the intent actions start, pause, resume and
 * stop, and publishes everything through the shared RunState session flow. Start saves any
 * leftover draft, resets the clock, subscribes to GPS and launches a loop that refreshes the
 * duration every second and saves a draft about every 10 seconds. Each fix goes through
 * RunRules.accept before it adds distance and a TrackPoint, and time gaps, pauses and provider
 * loss raise the segment number. Stop runs a final save under the same mutex as the drafts; if
 * that save fails, the session returns to active and paused so the user can retry.
 */
package com.altevio.gcloud.tim.push.appdev.run

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.altevio.gcloud.tim.push.appdev.MainActivity
import com.altevio.gcloud.tim.push.appdev.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class RunTrackingService : Service(), LocationListener {
    private lateinit var locationManager: LocationManager
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, and
     * Main.immediate keeps coroutine access to the fields below on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var tick: Job? = null
    private var lastLocation: Location? = null
    /**
     * Start of the current unpaused stretch on the elapsedRealtime clock; baseSeconds holds the
     * seconds before it. Example: paused at 125 s, resumed, and 10 s later the duration reads 125
     * + 10 = 135.
     */
    private var clockStarted = 0L
    private var baseSeconds = 0L
    /**
     * Starts at 0 and is never reset between runs, so the first tick of a run normally saves a
     * draft at once.
     */
    private var lastSaved = 0L
    /**
     * Set from stop until the final save fails, so a start that arrives mid-save is refused.
     */
    private var saving = false
    private val saveMutex = Mutex()

    override fun onCreate() { super.onCreate(); locationManager = getSystemService(LocationManager::class.java) }
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "start" -> {
                if (RunState.mutableSession.value.active || saving) return START_NOT_STICKY
                val owner = intent.getStringExtra("owner").orEmpty()
                // stopSelf returns Unit; let turns the call into the START_NOT_STICKY return
                // value.
                if (owner.isBlank()) return stopSelf().let { START_NOT_STICKY }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    RunState.mutableSession.value = RunSession(message = "请允许精确定位后再开始")
                    return stopSelf().let { START_NOT_STICKY }
                }
                // A draft left for this owner is handed to RunRecords.save before the new session
                // overwrites state, and a failure is swallowed so it cannot block the new run.
                RunRecords.draft(this, owner)?.let {
                    runCatching { RunRecords.save(this, it) }
                }
                RunState.mutableSession.value = RunSession(System.currentTimeMillis(), active = true, message = "正在等待 GPS 定位，请到室外开阔处", owner = owner)
                // The channel must exist before startForeground, because the notification names
                // this channel id.
                getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("rzh_running", "运动轨迹记录", NotificationManager.IMPORTANCE_LOW))
                startForeground(902, notification())
                // The clock and last fix are reset only after the new session is active, so the
                // tick loop starts from zero.
                baseSeconds = 0
                clockStarted = SystemClock.elapsedRealtime()
                lastLocation = null
                subscribe()
                // Updates the clock every second and saves a draft at most every 10 seconds.
                tick = scope.launch {
                    while (isActive) {
                        updateClock()
                        if (SystemClock.elapsedRealtime() - lastSaved > 10_000) {
                            persist(true)
                            lastSaved = SystemClock.elapsedRealtime()
                        }
                        delay(1_000)
                    }
                }
            }
            "pause" -> if (RunState.mutableSession.value.active && !RunState.mutableSession.value.paused) {
                updateClock()
                // Freezes the duration updateClock just computed, so time spent paused is not
                // counted.
                baseSeconds = RunState.mutableSession.value.durationSeconds
                locationManager.removeUpdates(this)
                // Cleared so the first fix after resume is not joined by distance to the fix
                // before the pause.
                lastLocation = null
                RunState.mutableSession.value = RunState.mutableSession.value.copy(paused = true, message = "运动已暂停")
                // Runs through the mutex, so this draft save is ordered against the tick's saves.
                scope.launch { persist(true) }
            }
            "resume" -> if (RunState.mutableSession.value.active && RunState.mutableSession.value.paused) {
                clockStarted = SystemClock.elapsedRealtime()
                // A new segment keeps the track after resume from being drawn as one line with the
                // track before it.
                RunState.mutableSession.value = RunState.mutableSession.value.copy(paused = false, message = "正在重新定位", segment = RunState.mutableSession.value.segment + 1)
                lastLocation = null
                subscribe()
            }
            "stop" -> if (RunState.mutableSession.value.active) {
                saving = true
                updateClock()
                locationManager.removeUpdates(this)
                // active is false before persist reads state, so updateClock and onLocationChanged
                // cannot change the snapshot being saved.
                RunState.mutableSession.value = RunState.mutableSession.value.copy(active = false, paused = false, message = "正在保存运动记录")
                scope.launch {
                    if (persist(false)) {
                        // The tick is cancelled only on success; after a failure it keeps writing
                        // drafts while the session waits, paused.
                        tick?.cancel()
                        RunState.mutableSession.value = RunState.mutableSession.value.copy(message = "运动记录已保存")
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    } else {
                        saving = false
                        // Re-seeds baseSeconds so a later resume continues from the duration
                        // already shown.
                        baseSeconds = RunState.mutableSession.value.durationSeconds
                        RunState.mutableSession.value = RunState.mutableSession.value.copy(
                            active = true,
                            paused = true,
                            message = "保存失败，请检查存储空间后再次结束保存"
                        )
                    }
                }
            }
        }
        return START_NOT_STICKY
    }

    private fun updateClock() {
        val state = RunState.mutableSession.value
        // Integer division truncates, so 2.9 s since clockStarted adds 2.
        if (state.active && !state.paused) RunState.mutableSession.value = state.copy(durationSeconds = baseSeconds + (SystemClock.elapsedRealtime() - clockStarted) / 1000)
    }

    private suspend fun persist(draft: Boolean): Boolean = saveMutex.withLock {
        // The state is read on the main thread before switching to IO, so the save is one
        // consistent snapshot. Any exception counts as a failed save. Saves run one at a time, so
        // a draft save already under way lands before the final save, which removes the draft.
        val state = RunState.mutableSession.value
        return withContext(Dispatchers.IO) {
            runCatching { RunRecords.save(this@RunTrackingService, state, draft) }.isSuccess
        }
    }

    private fun subscribe() {
        try {
            // Updates come at most every 2 s and 3 m. A failure, such as revoked permission, is
            // reported only as a message.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2_000L, 3f, this)
            // Calls the disabled handler directly when GPS is already off.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) onProviderDisabled(LocationManager.GPS_PROVIDER)
        } catch (_: Exception) {
            RunState.mutableSession.value = RunState.mutableSession.value.copy(message = "定位不可用，请检查定位权限与系统定位开关")
        }
    }

    override fun onLocationChanged(location: Location) {
        val state = RunState.mutableSession.value
        // Fixes without an accuracy are dropped, because RunRules needs one.
        if (!state.active || state.paused || !location.hasAccuracy()) return
        // Seconds since the fix was taken, measured on the elapsed clock so changes to wall time
        // do not skew it.
        val age = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000_000.0
        val previous = lastLocation
        // dt is 0 for the first fix after a reset, and delta is then 0 too.
        val dt = previous?.let { (location.elapsedRealtimeNanos - it.elapsedRealtimeNanos) / 1_000_000_000.0 } ?: 0.0
        // A fix more than 30 seconds after the previous one starts a new segment without adding distance.
        val gap = previous != null && dt > 30.0
        val delta = if (previous != null && !gap) previous.distanceTo(location).toDouble() else 0.0
        // A rejected fix leaves lastLocation unchanged, so the next delta is measured from the
        // last accepted fix.
        if (!RunRules.accept(location.accuracy, age, previous != null, dt, delta)) return
        // Stored as a copy, detached from the object passed to the callback.
        lastLocation = Location(location)
        // Example: the previous fix at 0 s and this one at 45 s give gap true, segment + 1 and
        // delta 0.
        val segment = state.segment + if (gap) 1 else 0
        RunState.mutableSession.value = state.copy(distanceMeters = state.distanceMeters + delta, message = "GPS 信号正常 · 正在记录", segment = segment,
            points = state.points + TrackPoint(location.latitude, location.longitude, location.time, segment))
    }

    override fun onProviderDisabled(provider: String) {
        // The next fix starts a new segment and adds no distance across the outage.
        lastLocation = null
        RunState.mutableSession.value = RunState.mutableSession.value.copy(message = "系统定位已关闭，请开启后继续", segment = RunState.mutableSession.value.segment + 1)
    }

    override fun onProviderEnabled(provider: String) {
        RunState.mutableSession.value = RunState.mutableSession.value.copy(message = "定位已开启，正在获取 GPS")
    }

    private fun notification(): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        val pendingIntent = PendingIntent.getActivity(this, 902, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, "rzh_running").setSmallIcon(R.drawable.ruizhihe_app_icon).setContentTitle("睿之禾 · 运动记录中")
            .setContentText("正在记录你的运动轨迹，点击返回应用").setContentIntent(pendingIntent).setOngoing(true).build()
    }

    override fun onDestroy() {
        // No save happens here; only the draft persisted most recently remains on disk.
        locationManager.removeUpdates(this)
        RunState.mutableSession.value.takeIf { it.active }?.let {
            RunState.mutableSession.value = it.copy(active = false, paused = false, message = "运动已中断，已保留最近的轨迹记录")
        }
        // Cancelling the scope stops the tick loop and any save coroutine still in flight.
        scope.cancel()
        super.onDestroy()
    }
}
