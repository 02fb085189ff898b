/*
 * Draws the run-tracking screen and drives the tracking service from it. Live progress comes from
 * the shared RunState.session flow. Every user action becomes an intent with an action string and
 * the owner id, sent to RunTrackingService by runCommand. Saved records are loaded on the IO
 * dispatcher once the owner id is known and no run is active. A selected record, held in
 * finishedState, replaces the live session in the summary and route preview. State lives in
 * MutableState holders that are passed to top-level helpers, so the helpers read the values at
 * call time. Starting a run checks the GPS provider first and the location permissions second.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsRun
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.run.RunSession
import com.altevio.gcloud.tim.push.appdev.run.RunState
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanAccent
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanCanvas
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanDanger
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanInk
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanInkSecondary
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanSurface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altevio.gcloud.tim.push.appdev.run.RunTrackingService
import java.util.Locale
import androidx.activity.compose.ManagedActivityResultLauncher
import java.text.SimpleDateFormat
import java.util.Date
import androidx.compose.foundation.Canvas
import com.altevio.gcloud.tim.push.appdev.run.RouteProjection
import com.altevio.gcloud.tim.push.appdev.run.TrackPoint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.altevio.gcloud.tim.push.appdev.run.RoutePosition
import java.util.Calendar
import kotlin.math.min

/**
 * Rounded card with a bold title over smaller secondary text; the screen uses it as the
 * placeholder when there are no saved records.
 */
@Composable
private fun SafetyCard(title: String, body: String) {
    Surface(shape = RoundedCornerShape(18.dp), color = LinLanSurface) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(body, color = LinLanInkSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * Run screen: header, current run controls, route preview, saved records and the
 * share, location permission and stop dialogs.
 */
@Composable
fun LinLanRunScreen(
    onOpenChat: (String, String, Boolean) -> Unit = { _, _, _ -> },
    recordsOnly: Boolean = false,
    onOpenRecords: () -> Unit = {},
    onOpenPlan: () -> Unit = {},
) {
    val context = LocalContext.current
    // Every snapshot the tracking service publishes recomposes the screen; the snapshot can belong
    // to another account, which the current value below filters out.
    val state by RunState.session.collectAsState()
    // Kept as a holder as well as a delegated var, because runCommand and RunRecordsLoader take
    // the holder and so read whatever owner is set when they run.
    val ownerState = remember { mutableStateOf("") }
    var owner by ownerState
    var records by remember { mutableStateOf(emptyList<RunSession>()) }
    // When non-null, this saved session is shown in place of the live run and the run controls are
    // hidden; it is cleared before each start so the live run is displayed again.
    val finishedState = remember { mutableStateOf<RunSession?>(null) }
    var finished by finishedState
    var confirmStop by remember { mutableStateOf(false) }
    var openedRecord by remember { mutableStateOf<RunSession?>(null) }
    // Passed as a holder to runCommand so that a failure to start the service can set the red
    // error text under the status line.
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    var permissionDialog by remember { mutableStateOf(false) }

    // Whether the device location provider is switched on.
    fun gpsEnabled(manager: LocationManager?): Boolean =
        manager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true

    // Fetched once and remembered; it may be null, which gpsEnabled treats as GPS off.
    val manager = remember { context.getSystemService(LocationManager::class.java) }
    // Read once at first composition, then refreshed on each resume and on each start press, so
    // the settings shortcut goes away after the user comes back with location switched on.
    var gpsOn by remember { mutableStateOf(gpsEnabled(manager)) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on context and lifecycle, so a new lifecycle owner gets its observer only after the
    // old one has been removed in onDispose.
    DisposableEffect(context, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) gpsOn = gpsEnabled(manager)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // The result maps each requested permission to a granted flag; a run starts only when every
    // entry is true.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        when {
            // Every requested permission must be granted, including background location on Q. Any
            // denial shows this explanation instead of starting.
            !result.entries.all { it.value } -> message = "请允许 LinLan 使用位置和后台定位。后台权限帮助你在切换应用或锁屏后继续记录轨迹，不会依赖通知常驻。"
            else -> {
                // Drops any opened record so the new live session becomes the one displayed.
                finished = null
                runCommand(context, ownerState, messageState, "start")
            }
        }
    }
    // Runs once. Until it finishes, owner is empty, and the records effect below loads nothing.
    LaunchedEffect(Unit) { owner = LinLanAppContainer.sessionStore().currentSession().userId }
    // Re-runs when the owner, the active flag or the service's status message changes, so the list
    // reloads once a run stops and again when its status text moves on. Loading happens only for a
    // known owner with no active run, and the loader's result replaces the whole list.
    LaunchedEffect(owner, state.active, state.message) {
        if (owner.isNotBlank() && !state.active) records = withContext(Dispatchers.IO) { RunRecordsLoader(context, ownerState)(this) }
    }
    // A session reported for a different owner is swapped for an empty RunSession, so another
    // account's live run is never drawn here.
    val current = if (state.owner == owner) state else RunSession()
    // An opened saved record takes priority over the live run for the summary and the route
    // preview.
    val showing = finished ?: current
    Column(
        modifier = Modifier.fillMaxSize().background(LinLanCanvas).windowInsetsPadding(WindowInsets.statusBars).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text(if (recordsOnly) "运动记录" else "运动", fontSize = 30.sp, fontWeight = FontWeight.Bold)
                Text("记录运动，与朋友一起进步", color = LinLanInkSecondary, fontSize = 13.sp)
            }
            Icon(Icons.Outlined.DirectionsRun, contentDescription = null, modifier = Modifier.size(34.dp), tint = LinLanAccent)
        }
        // The weekly progress card is shown only when no record is open and no run is active.
        if (finished == null && !current.active) RunProgressSummary(records)
        // Shortcut tiles that call the navigation callbacks passed in by the caller; they are
        // hidden on the records-only screen and while a record is open.
        if (!recordsOnly && finished == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Surface(onClick = onOpenPlan, modifier = Modifier.weight(1f), shape = RoundedCornerShape(20.dp), color = Color(0xFFE7F1D4)) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("计划", fontWeight = FontWeight.Bold)
                        Text("设置节奏", color = LinLanInkSecondary, fontSize = 12.sp)
                    }
                }
                Surface(onClick = onOpenRecords, modifier = Modifier.weight(1f), shape = RoundedCornerShape(20.dp), color = Color(0xFFFFE9D7)) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("开始", fontWeight = FontWeight.Bold)
                        Text("记录成绩", color = LinLanInkSecondary, fontSize = 12.sp)
                    }
                }
            }
        }
        if (!recordsOnly && finished == null) {
            Text(current.message, color = LinLanInkSecondary, fontSize = 13.sp)
            message?.let { Text(it, color = LinLanDanger) }
            if (!current.active) {
                // Start is disabled only while the status message equals this exact saving text,
                // so a new run cannot begin while the previous one is still being saved.
                val ready = current.message != "正在保存运动记录"
                // The click checks the GPS provider first and stops with a message if it is off;
                // it then checks permissions, adding background location only on API 29, and
                // starts directly only when nothing is missing.
                Button(
                    onClick = {
                        message = null
                        if (!gpsEnabled(manager)) { gpsOn = false; message = "请打开手机定位后，LinLan 才能记录运动轨迹"; return@Button }
                        gpsOn = true
                        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) +
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION) else emptyArray<String>()
                        val missing = permissions.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
                        if (missing.isNotEmpty()) {
                            // Shows the explanation dialog first; the system permission request is
                            // launched only from that dialog's continue button.
                            permissionDialog = true
                        } else {
                            finished = null
                            runCommand(context, ownerState, messageState, "start")
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    enabled = ready,
                ) { Text("开始运动") }
            } else {
                // During an active run, the first button sends pause or resume depending on
                // current.paused, and the second only opens the stop confirmation.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Button(onClick = { togglePause(current, context, ownerState, messageState) }, modifier = Modifier.weight(1f).height(52.dp)) { Text(if (current.paused) "继续" else "暂停") }
                    OutlinedButton(onClick = { confirmStop = true }, modifier = Modifier.weight(1f).height(52.dp)) { Text("结束") }
                }
            }
        } else if (finished != null) TextButton(onClick = { finished = null }) { Text(if (recordsOnly) "返回运动记录" else "返回") }
        // Summary and route always appear on the run screen; on the records-only screen they
        // appear only while a record is open.
        if (!recordsOnly || finished != null) {
            Surface(shape = RoundedCornerShape(24.dp), color = LinLanInk) {
                // finishedState is passed so the summary can switch its heading to the review
                // title when a saved record is selected.
                RunSummary(showing, finishedState)
            }
            // The preview title says, in priority order, that this is a saved track, that the run
            // is paused, or that it is a live track.
            Box(Modifier.fillMaxWidth().height(300.dp).clip(RoundedCornerShape(24.dp)), contentAlignment = Alignment.TopStart) { RoutePreview(showing.points, if (finished != null) "已保存的运动轨迹" else if (current.paused) "运动已暂停" else "运动轨迹") }
        }
        // Shown whenever the last known GPS state is off; it opens the system location settings,
        // and the resume observer clears the flag on return.
        if (!recordsOnly && finished == null && !gpsOn) TextButton(onClick = { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }) { Text("打开定位设置") }
        // Sharing is offered only for an opened record that has at least one track point and a
        // positive duration.
        if (finished != null && showing.points.isNotEmpty() && showing.durationSeconds > 0L) {
            Button(onClick = { openedRecord = showing }, modifier = Modifier.fillMaxWidth()) { Text("分享成绩") }
            Text("分享成绩、交流进步，让运动成为共同话题。", color = LinLanInkSecondary, fontSize = 12.sp)
        }
        Text("运动记录", fontSize = 21.sp, fontWeight = FontWeight.Bold)
        if (records.isEmpty()) SafetyCard("第一段轨迹，从今天开始", "完成运动后，可在这里查看路线、里程和用时。记录保存在本机。")
        // Each row opens its session as the displayed record. Example: 5230 m in 1865 s shows
        // "5.23 km · 31:05". Minutes are not wrapped into hours, so 3725 s shows "62:05".
        records.forEach { session ->
            Surface(modifier = Modifier.fillMaxWidth().clickable { finished = session }, shape = RoundedCornerShape(18.dp), color = LinLanSurface) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("%.2f km · %d:%02d".format(session.distanceMeters / 1000.0, session.durationSeconds / 60, session.durationSeconds % 60), fontWeight = FontWeight.Bold)
                    Text("平均 %.1f km/h".format(session.averageSpeedKmh), color = LinLanInkSecondary, fontSize = 12.sp)
                }
            }
        }
    }
    // Both dismissing and picking a chat clear openedRecord; picking also forwards the chat id,
    // title and group flag to onOpenChat.
    openedRecord?.let { record ->
        RunShareDialog(record, { openedRecord = null }, { conversationId, title, isGroup -> openedRecord = null; onOpenChat(conversationId, title, isGroup) })
    }
    // Cancel only closes the dialog, and no run starts; continue closes it and launches the system
    // request.
    if (permissionDialog) LocationPermissionExplanation(
        {
            permissionDialog = false
            // This list must stay the same as the one checked in the start button, or a granted
            // result could still leave a permission missing. From Android 11 on, background
            // location asked together with foreground location is refused outright, so it is
            // asked only on Android 10; the run's foreground service keeps the location later.
            permissionLauncher.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) + if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION) else emptyArray())
        },
        { permissionDialog = false },
    )
    // Only the confirm button sends "stop" and clears any earlier error; dismissing the dialog or
    // tapping "继续运动" leaves the run going.
    if (confirmStop) AlertDialog(
        onDismissRequest = { confirmStop = false },
        confirmButton = {
            TextButton(onClick = {
                confirmStop = false
                message = null
                runCommand(context, ownerState, messageState, "stop")
            }) { Text("结束") }
        },
        dismissButton = { TextButton(onClick = { confirmStop = false }) { Text("继续运动") } },
        title = { Text("结束运动") },
        text = { Text("结束后会保存本次运动记录。") },
    )
}

/**
 * These thin readers and writers let the top-level helpers below work on composable state that is
 * passed in as holders.
 */
private fun ownerName(state: MutableState<String>): String = state.value

private fun runSessions(state: MutableState<List<RunSession>>): List<RunSession> = state.value

private fun lastSession(state: MutableState<RunSession?>): RunSession? = state.value

private fun permissionDenied(state: MutableState<Boolean>): Boolean = state.value

private fun setPermissionDenied(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun displayedSession(state: MutableState<RunSession?>): RunSession? = state.value

private fun errorMessage(state: MutableState<String?>): String? = state.value

private fun setErrorMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setLastSession(state: MutableState<RunSession?>, value: RunSession?) {
    state.value = value
}

private fun currentRun(state: State<RunSession>): RunSession = state.value

private fun permissionRequested(state: MutableState<Boolean>): Boolean = state.value

private fun setPermissionRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Unlike the local gpsEnabled inside the screen, this one takes a non-null manager and asks the
 * GPS provider directly.
 */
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
    // On each providers-changed broadcast, the receiver re-reads the provider and writes the
    // result into the shared flag.
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            setGpsEnabledState(gpsEnabled, isGpsEnabled(locationManager))
        }
    }
    // Registered on the given context; the paired unregister in onDispose has to run, or the
    // receiver would stay registered after the screen is gone.
    ContextCompat.registerReceiver(
        context,
        receiver,
        IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
        ContextCompat.RECEIVER_EXPORTED,
    )
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            setGpsEnabledState(gpsEnabled, isGpsEnabled(locationManager))
        }
    }
    lifecycle.addObserver(observer)
    // Both the receiver and the lifecycle observer are removed in one disposal, so they are always
    // added and removed together.
    return onDispose {
        context.unregisterReceiver(receiver)
        lifecycle.removeObserver(observer)
    }
}

/**
 * Sends one command to RunTrackingService. The action string is set on the intent, and the owner
 * id is read from its holder when the call is made.
 */
private fun runCommand(
    context: Context,
    owner: MutableState<String>,
    error: MutableState<String?>,
    action: String,
) {
    val intent = Intent(context, RunTrackingService::class.java)
        .setAction(action)
        .putExtra("owner", ownerName(owner))
    // Any exception from starting the service is caught and shown as an error that includes the
    // exception message; nothing is rethrown to the composable.
    runCatching {
        // On API 26 and later, a service started while the app may be in the background must be
        // started with startForegroundService; the other actions use plain startService.
        if (action == "start") {
            androidx.core.content.ContextCompat.startForegroundService(context, intent)
        } else {
            context.startService(intent)
        }
    }.onFailure { throwable ->
        setErrorMessage(error, "无法启动运动记录：${throwable.message}")
    }
}

/**
 * Only the fine-location grant decides the outcome. A missing key counts as denied, so a grant of
 * coarse location alone ends with the error message.
 */
private fun onLocationPermissionResult(
    lastSession: MutableState<RunSession?>,
    context: Context,
    owner: MutableState<String>,
    error: MutableState<String?>,
    grants: Map<String, Boolean>,
) {
    if (grants[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
        setLastSession(lastSession, null)
        runCommand(context, owner, error, "start")
    } else {
        setErrorMessage(error, "请在系统设置中允许精确定位后开始运动。")
    }
}

/**
 * Checks run in a fixed order: a signed-in owner, then the GPS provider, refreshed into the shared
 * flag before it is read, then fine location. Each failed check sets a message and returns early.
 */
private fun startRun(
    context: Context,
    owner: MutableState<String>,
    error: MutableState<String?>,
    locationManager: LocationManager,
    gpsEnabled: MutableState<Boolean>,
    lastSession: MutableState<RunSession?>,
    permissionRequested: MutableState<Boolean>,
) {
    if (ownerName(owner).isBlank()) {
        setErrorMessage(error, "请登录后开始运动")
        return
    }
    setGpsEnabledState(gpsEnabled, isGpsEnabled(locationManager))
    if (!gpsEnabledState(gpsEnabled)) {
        setErrorMessage(error, "请开启系统定位后开始运动")
        return
    }
    // Clears any earlier error once the owner and GPS checks have passed, so a stale message does
    // not remain beside a run that starts.
    setErrorMessage(error, null)
    if (androidx.core.content.ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    ) {
        setLastSession(lastSession, null)
        runCommand(context, owner, error, "start")
    } else {
        // Without fine location, this only raises the permissionRequested flag and does not ask
        // the system for it.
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
    // The comparison uses the live session snapshot and the owner id as they stand at the moment
    // of the click.
    if (currentRun(run).active && currentRun(run).owner != ownerName(owner)) {
        setErrorMessage(error, "另一账号的运动仍在记录，请先结束")
    } else {
        startRun(context, owner, error, locationManager, gpsEnabled, lastSession, permissionRequested)
    }
}

/**
 * Chooses resume or pause from the paused flag of the session snapshot passed in, then sends it
 * through runCommand.
 */
private fun togglePause(
    session: RunSession,
    context: Context,
    owner: MutableState<String>,
    error: MutableState<String?>,
) {
    runCommand(context, owner, error, if (session.paused) "resume" else "pause")
}

/**
 * Button label that reads as continue while the session is paused and as pause otherwise.
 */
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

/**
 * Back label that names the record list when backToList is true and the current run otherwise.
 */
@Composable
private fun RowScope.BackLabel(backToList: Boolean) {
    Text(if (backToList) "返回记录列表" else "返回当前运动")
}

/**
 * Dark summary card with the heading, distance in kilometres and three metrics for whichever
 * session is passed in.
 */
@Composable
private fun RunSummary(
    currentRun: RunSession,
    selectedRun: MutableState<RunSession?>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The heading depends only on whether a saved record is selected, not on the session being
        // summarised.
        Text(
            text = if (selectedRun.value == null) "户外跑步 / 步行" else "运动轨迹回顾",
            color = Color(0xFFCBD5E1),
            fontSize = 13.sp,
        )

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
            // Locale.US keeps the decimal point a dot; for example, 5230 m shows as "5.23".
            Text(
                text = String.format(Locale.US, "%.2f", currentRun.distanceMeters / 1000.0),
                color = Color.White,
                fontSize = 50.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(text = " 公里", color = SportGreen, modifier = Modifier.padding(bottom = 10.dp))
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            RunMetric("运动时长", runTime(currentRun.durationSeconds))
            // Pace is only shown once at least 10 m have been covered.
            RunMetric("平均配速", if (currentRun.distanceMeters >= 10.0) runPace(currentRun) else "—")
            RunMetric("轨迹点", currentRun.points.size.toString())
        }
    }
}

/**
 * Opens the system location settings screen so the user can switch the provider on.
 */
private fun openLocationSettings(context: Context) {
    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    context.startActivity(intent)
}

private fun deselectRunOnClick(session: RunSession, selectedRun: MutableState<RunSession?>) {
    selectedRun.value = session
}

/**
 * Makes the clicked session the one that is displayed.
 */
private fun selectRunOnClick(session: RunSession, selectedRun: MutableState<RunSession?>) {
    selectedRun.value = session
}

/**
 * Record row that shows the start time in the device time zone, the duration, and the distance
 * with two decimals.
 */
@Composable
private fun SessionSummaryRow(session: RunSession) {
    Row(Modifier.padding(18.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Column {
            Text(SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format(Date(session.startedAt)), fontWeight = FontWeight.Bold)
            Text("${runTime(session.durationSeconds)} · 查看轨迹", color = LinLanInkSecondary, fontSize = 12.sp)
        }
        Text(String.format(Locale.US, "%.2f km", session.distanceMeters / 1000.0), color = LinLanAccent, fontWeight = FontWeight.Bold)
    }
}

// Closes the session summary.
private fun closeSummary(summarySession: MutableState<RunSession?>) {
    summarySession.value = null
}

// Closes the session summary, then forwards the selection.
private fun openFromSummary(onOpen: (String, String, Boolean) -> Unit, summarySession: MutableState<RunSession?>, conversationId: String, title: String, isGroup: Boolean) {
    summarySession.value = null
    onOpen(conversationId, title, isGroup)
}

// Hides the rationale and asks for fine and coarse location.
private fun requestLocationPermissions(launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, showRationale: MutableState<Boolean>) {
    showRationale.value = false
    // Unlike the request made from the run screen, this one never includes background location.
    launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
}

private fun dismissRationale(showRationale: MutableState<Boolean>) {
    showRationale.value = false
}

private fun dismissRunDialog(showRunDialog: MutableState<Boolean>) {
    showRunDialog.value = false
}

/**
 * Closes the run dialog first and then sends "stop"; a start failure would still show up through
 * the error holder.
 */
@Composable
private fun LinLanRunStopButton(context: Context, showRunDialog: MutableState<Boolean>, owner: MutableState<String>, error: MutableState<String?>) {
    TextButton(onClick = { showRunDialog.value = false; runCommand(context, owner, error, "stop") }) { Text("✓") }
}

/**
 * Only closes the dialog; it sends no command to the service.
 */
@Composable
private fun LinLanRunPauseButton(showRunDialog: MutableState<Boolean>) {
    TextButton(onClick = { showRunDialog.value = false }) { Text("Ⅱ") }
}

/**
 * Formats seconds as hours, minutes and seconds. For example, 3725 s gives "01:02:05"; hours are
 * not capped, so 90000 s gives "25:00:00".
 */
private fun runTime(seconds: Long) = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
/**
 * Pace is seconds per kilometre, computed as duration × 1000 / distance and truncated. For
 * example, 1865 s over 5230 m gives 356.6, which becomes 356 and shows "5′56″". Callers guard it
 * with the 10 m minimum, so the distance here is never zero.
 */
private fun runPace(run: RunSession): String { val s = (run.durationSeconds * 1000 / run.distanceMeters).toLong(); return String.format(Locale.US, "%d′%02d″", s / 60, s % 60) }
/**
 * One metric: the value in white above a small grey label.
 */
@Composable private fun RunMetric(label: String, value: String) { Column { Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold); Text(label, color = Color(0xFFCBD5E1), fontSize = 11.sp) } }

/**
 * Tapping outside the dialog counts as cancel, the same as the cancel button.
 */
@Composable
private fun LocationPermissionExplanation(
    onContinue: () -> Unit,
    onCancel: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton(onClick = onContinue) { Text("继续") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("取消") } },
        title = { Text("使用定位记录跑步轨迹") },
        text = {
            Text(
                "应用用前台 GPS 记录本次运动轨迹与 3 km 距离点；熄屏时使用前台服务维持定位。" +
                    "后台意味着锁屏、息屏或切到其他应用。未授权时将使用步数估算，数据可导入 Google Health Connect。",
            )
        },
    )
}

/**
 * Route card: a grid and the projected track drawn on a canvas, a title row, and captions that
 * depend on how many points have been recorded.
 */
@Composable
private fun RoutePreview(
    points: List<TrackPoint>,
    title: String,
) {
    // The projection is remembered per points list and recomputed only when a list that is not
    // equal to the previous one arrives.
    val routeLines = remember(points) { RouteProjection.project(points) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LinLanSurface),
    ) {
        // The padding keeps the drawing clear of the title row at the top and the captions at the
        // bottom.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 26.dp, top = 48.dp, end = 26.dp, bottom = 64.dp),
        ) {
            drawRoutePreview(routeLines)
        }

        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(title, fontWeight = FontWeight.Bold)
            Text("北 ↑", color = LinLanInkSecondary, fontSize = 12.sp)
        }

        // With no points yet, a centred hint covers the empty grid.
        if (points.isEmpty()) {
            Text(
                "开始运动后，在室外等待 GPS 定位",
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(LinLanSurface.copy(alpha = 0.9f))
                    .padding(12.dp),
                color = LinLanInkSecondary,
                fontSize = 13.sp,
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (points.isNotEmpty()) {
                // One point gets its own caption because a single start position draws no line
                // yet.
                Text(
                    when {
                        points.size == 1 -> "已记录起点，继续移动即可形成轨迹"
                        else -> "深色为起点 · 橙色为当前位置或终点"
                    },
                    color = LinLanInkSecondary,
                    fontSize = 11.sp,
                )
            }
            Text("GPS 轨迹 · 不显示道路底图", color = LinLanInkSecondary, fontSize = 11.sp)
        }
    }
}

private fun DrawScope.drawRoutePreview(points: List<RoutePosition>) {
    val gridColor = LinLanInkSecondary.copy(alpha = 0.1f)
    // Five lines in each direction at 0, ¼, ½, ¾ and the full size, so the edges of the area are
    // drawn too.
    repeat(5) { step ->
        val ratio = step / 4f
        drawLine(gridColor, Offset(size.width * ratio, 0f), Offset(size.width * ratio, size.height), 1.dp.toPx())
        drawLine(gridColor, Offset(0f, size.height * ratio), Offset(size.width, size.height * ratio), 1.dp.toPx())
    }
    // Using the shorter side for both axes keeps the route's aspect ratio. For example, on a
    // 300×200 area the side is 200 and the square starts 50 from the left, so x = 0.5 lands at
    // 150.
    val side = min(size.width, size.height)

    // Maps a normalized route position into the centered square drawing area.
    fun RoutePosition.toOffset(side: Float): Offset =
        Offset(
            x = (size.width - side) / 2f + x * side,
            y = (size.height - side) / 2f + y * side,
        )

    // Lines join only consecutive positions in the same segment, so the gap between two segments
    // stays blank.
    points.zipWithNext().forEach { (start, end) ->
        if (start.segment == end.segment) {
            drawLine(
                color = LinLanAccent,
                start = start.toOffset(side),
                end = end.toOffset(side),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
    // The start gets a dark dot; the end gets a white ring with an accent centre on top. With a
    // single point, both markers sit on the same spot.
    if (points.isNotEmpty()) {
        drawCircle(LinLanInk, 6.dp.toPx(), points.first().toOffset(side))
        drawCircle(Color.White, 7.dp.toPx(), points.last().toOffset(side))
        drawCircle(LinLanAccent, 4.dp.toPx(), points.last().toOffset(side))
    }
}

@Composable
private fun RunProgressSummary(records: List<RunSession>) {
    // Midnight of this week's Monday.
    val weekStart = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (d + 5) % 7 is the number of days
        // since Monday. Monday (2) gives 0, Wednesday (4) gives 2, and Sunday (1) gives 6, which
        // steps back to the Monday before.
        add(Calendar.DAY_OF_YEAR, -((get(Calendar.DAY_OF_WEEK) + 5) % 7))
    }.timeInMillis
    // Only sessions that started this week and recorded at least one point count toward the
    // totals.
    val weeklySessions = records.filter { it.startedAt >= weekStart && it.points.isNotEmpty() }
    val weeklyDistanceKm = weeklySessions.sumOf { it.distanceMeters } / 1_000.0
    // Active days are distinct calendar dates in the device time zone, so two runs on the same day
    // count once.
    val activeDays = weeklySessions.map {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(it.startedAt))
    }.distinct().size

    Surface(shape = RoundedCornerShape(20.dp), color = LinLanSurface) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("本周的每一步", fontWeight = FontWeight.Bold)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    String.format(Locale.US, "%.2f 公里", weeklyDistanceKm),
                    color = LinLanAccent,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "${weeklySessions.size} 次运动 · $activeDays 天打卡",
                    color = LinLanInkSecondary,
                    fontSize = 13.sp,
                )
            }
            Text("完成运动 → 查看记录 → 分享给朋友", color = LinLanInkSecondary, fontSize = 12.sp)
        }
    }
}
