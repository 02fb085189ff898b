package com.altevio.gcloud.tim.push.appdev.ui.main

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.altevio.gcloud.tim.push.appdev.run.RunSession
import com.altevio.gcloud.tim.push.appdev.run.RunTrackingService

private fun ownerName(state: MutableState<String>): String = state.value

private fun runSessions(state: MutableState<List<RunSession>>): List<RunSession> = state.value

private fun lastSession(state: MutableState<RunSession?>): RunSession? = state.value

private fun permissionDenied(state: MutableState<Boolean>): Boolean = state.value

private fun setPermissionDenied(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun displayedSession(state: MutableState<RunSession?>): RunSession? = state.value

private fun errorMessage(state: MutableState<String?>): String? = state.value

private fun permissionRequested(state: MutableState<Boolean>): Boolean = state.value

private fun setPermissionRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isGpsEnabled(manager: LocationManager): Boolean = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)

private fun gpsEnabledState(state: MutableState<Boolean>): Boolean = state.value

private fun setGpsEnabledState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Keeps the GPS flag current while the screen is shown: on provider changes and on every resume.
private fun DisposableEffectScope.watchGpsProvider(
    context: Context,
    lifecycle: Lifecycle,
    locationManager: LocationManager,
    gpsEnabled: MutableState<Boolean>,
): DisposableEffectResult {
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            // The broadcast carries no state that is read here, so the provider is queried again
            // to get the current GPS flag.
            setGpsEnabledState(gpsEnabled, isGpsEnabled(locationManager))
        }
    }
    ContextCompat.registerReceiver(
        context,
        receiver,
        IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
        ContextCompat.RECEIVER_EXPORTED,
    )
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // Re-reading on every resume keeps the flag right on return to the screen, even if no
            // broadcast arrived meanwhile.
            setGpsEnabledState(gpsEnabled, isGpsEnabled(locationManager))
        }
    }
    lifecycle.addObserver(observer)
    // Both registrations must be undone here, or the receiver and observer outlive the screen and
    // keep writing into this state.
    return onDispose {
        context.unregisterReceiver(receiver)
        lifecycle.removeObserver(observer)
    }
}

private fun runCommand(
    context: Context,
    owner: MutableState<String>,
    error: MutableState<String?>,
    action: String,
) {
    val intent = Intent(context, RunTrackingService::class.java)
        .setAction(action)
        .putExtra("owner", ownerName(owner))
    // An exception from starting the service becomes an error message instead of propagating.
    runCatching {
        // Only "start" goes through startForegroundService; every other action uses plain
        // startService.
        if (action == "start") {
            androidx.core.content.ContextCompat.startForegroundService(context, intent)
        } else {
            context.startService(intent)
        }
    }.onFailure { throwable ->
        setErrorMessage(error, "无法启动运动记录：${throwable.message}")
    }
}

private fun onLocationPermissionResult(
    lastSession: MutableState<RunSession?>,
    context: Context,
    owner: MutableState<String>,
    error: MutableState<String?>,
    grants: Map<String, Boolean>,
) {
    // Only fine location counts: a coarse-only grant or a missing entry is treated as a refusal.
    if (grants[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
        setLastSession(lastSession, null)
        runCommand(context, owner, error, "start")
    } else {
        setErrorMessage(error, "请在系统设置中允许精确定位后开始运动。")
    }
}

private fun startRun(
    context: Context,
    owner: MutableState<String>,
    error: MutableState<String?>,
    locationManager: LocationManager,
    gpsEnabled: MutableState<Boolean>,
    lastSession: MutableState<RunSession?>,
    permissionRequested: MutableState<Boolean>,
) {
    // Checks run in order (login, then GPS, then permission), and only the first failing one is
    // reported.
    if (ownerName(owner).isBlank()) {
        setErrorMessage(error, "请登录后开始运动")
        return
    }
    // The flag is refreshed now rather than trusting the cached value, which may predate a
    // settings change.
    setGpsEnabledState(gpsEnabled, isGpsEnabled(locationManager))
    if (!gpsEnabledState(gpsEnabled)) {
        setErrorMessage(error, "请开启系统定位后开始运动")
        return
    }
    // A stale error is cleared only once every precondition has passed.
    setErrorMessage(error, null)
    if (androidx.core.content.ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    ) {
        // The previous result is dropped before starting, so it is not shown for the new run.
        setLastSession(lastSession, null)
        runCommand(context, owner, error, "start")
    } else {
        // Without the permission, only the flag is set and no service command is sent here.
        setPermissionRequested(permissionRequested, true)
    }
}

// A run still being recorded for another account blocks starting a new one.
private fun onStartClick(
    run: State<RunSession>,
    owner: MutableState<String>,
    error: MutableState<String?>,
    context: Context,
    locationManager: LocationManager,
    gpsEnabled: MutableState<Boolean>,
    lastSession: MutableState<RunSession?>,
    permissionRequested: MutableState<Boolean>,
) {
    // An active run by the same owner is not blocked and goes on to send "start" again.
    if (currentRun(run).active && currentRun(run).owner != ownerName(owner)) {
        setErrorMessage(error, "另一账号的运动仍在记录，请先结束")
    } else {
        startRun(context, owner, error, locationManager, gpsEnabled, lastSession, permissionRequested)
    }
}

private fun togglePause(
    session: RunSession,
    context: Context,
    owner: MutableState<String>,
    error: MutableState<String?>,
) {
    runCommand(context, owner, error, if (session.paused) "resume" else "pause")
}

@Composable
private fun RowScope.PauseResumeLabel(session: RunSession) {
    Text(if (session.paused) "继续运动" else "暂停")
}

private fun markPermissionDenied(state: MutableState<Boolean>) {
    setPermissionDenied(state, true)
}

private fun clearLastSession(state: MutableState<RunSession?>) {
    setLastSession(state, null)
}

@Composable
private fun RowScope.BackLabel(backToList: Boolean) {
    Text(if (backToList) "返回记录列表" else "返回当前运动")
}
