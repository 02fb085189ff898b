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
    val state by RunState.session.collectAsState()
    var owner by remember { mutableStateOf("") }
    var records by remember { mutableStateOf(emptyList<RunSession>()) }
    var finished by remember { mutableStateOf<RunSession?>(null) }
    var confirmStop by remember { mutableStateOf(false) }
    var openedRecord by remember { mutableStateOf<RunSession?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var permissionDialog by remember { mutableStateOf(false) }

    // Whether the device location provider is switched on.
    fun gpsEnabled(manager: LocationManager?): Boolean =
        manager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true

    val manager = remember { context.getSystemService(LocationManager::class.java) }
    var gpsOn by remember { mutableStateOf(gpsEnabled(manager)) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // gpsOn is refreshed on every ON_RESUME so that returning from the location settings opened
    // below updates the hint. The observer is removed when the composable leaves or the lifecycle
    // changes.
    DisposableEffect(context, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) gpsOn = gpsEnabled(manager)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        when {
            // Every requested permission must be granted, including background location on Q and
            // later. Any denial shows this explanation instead of starting.
            !result.entries.all { it.value } -> message = "请允许 LinLan 使用位置和后台定位。后台权限帮助你在切换应用或锁屏后继续记录轨迹，不会依赖通知常驻。"
            else -> {
                // Clears any opened record so that the new live run is what the screen shows.
                finished = null
                RunRepository(context).start(owner)
            }
        }
    }
    // owner stays blank until the session store is read, and the records effect waits for it.
    LaunchedEffect(Unit) { owner = LinLanAppContainer.sessionStore().currentSession().userId }
    LaunchedEffect(owner, state.active, state.message) {
        // Records reload only while no run is active, and on the IO dispatcher. Because
        // state.message is a key, a change in the session message after stopping triggers a fresh
        // read. A blank owner, before the session store has answered, skips loading.
        if (owner.isNotBlank() && !state.active) records = withContext(Dispatchers.IO) { RunRepository(context).recordsFor(owner) }
    }
    // A live session belonging to another user is replaced by an empty RunSession, so that user's
    // distance, time and route never show on this account's screen.
    val current = if (state.owner == owner) state else RunSession()
    // A saved record opened from the list takes priority over the live session for the stats card,
    // the route preview and sharing.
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
        // The progress summary is shown only when no record is open and no run is in progress.
        if (finished == null && !current.active) RunProgressSummary(records)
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
                // This is an exact string match with the session's saving message. If that wording
                // changes, the start button will no longer be disabled while a run is being saved.
                val ready = current.message != "正在保存运动记录"
                Button(
                    onClick = {
                        message = null
                        if (!gpsEnabled(manager)) { gpsOn = false; message = "请打开手机定位后，LinLan 才能记录运动轨迹"; return@Button }
                        gpsOn = true
                        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) +
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION) else emptyArray<String>()
                        val missing = permissions.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
                        if (missing.isNotEmpty()) {
                            // When permissions are missing, an explanation is shown first. The
                            // system request is launched only from that dialog's confirm action.
                            permissionDialog = true
                        } else {
                            finished = null
                            RunRepository(context).start(owner)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    enabled = ready,
                ) { Text("开始运动") }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Button(onClick = { if (current.paused) RunRepository(context).resume() else RunRepository(context).pause() }, modifier = Modifier.weight(1f).height(52.dp)) { Text(if (current.paused) "继续" else "暂停") }
                    OutlinedButton(onClick = { confirmStop = true }, modifier = Modifier.weight(1f).height(52.dp)) { Text("结束") }
                }
            }
        } else if (finished != null) TextButton(onClick = { finished = null }) { Text(if (recordsOnly) "返回运动记录" else "返回") }
        if (!recordsOnly || finished != null) {
            Surface(shape = RoundedCornerShape(24.dp), color = LinLanInk) {
                Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Metres are shown as kilometres with two decimals, for example 1234 m as
                    // "1.23 km".
                    Text("%.2f km".format(showing.distanceMeters / 1000.0), color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                    // Minutes are not wrapped into hours. For example, 125 s shows as "2:05" and
                    // 3700 s as "61:40".
                    Text("%d:%02d · 平均 %.1f km/h".format(showing.durationSeconds / 60, showing.durationSeconds % 60, showing.averageSpeedKmh), color = Color.White, fontSize = 13.sp)
                }
            }
            Box(Modifier.fillMaxWidth().height(300.dp).clip(RoundedCornerShape(24.dp)), contentAlignment = Alignment.TopStart) { RoutePreview(showing.points, if (finished != null) "已保存的运动轨迹" else if (current.paused) "运动已暂停" else "运动轨迹") }
        }
        if (!recordsOnly && finished == null && !gpsOn) TextButton(onClick = { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }) { Text("打开定位设置") }
        // Sharing is offered only for an opened record that has route points and a duration above
        // zero.
        if (finished != null && showing.points.isNotEmpty() && showing.durationSeconds > 0L) {
            Button(onClick = { openedRecord = showing }, modifier = Modifier.fillMaxWidth()) { Text("分享成绩") }
            Text("分享成绩、交流进步，让运动成为共同话题。", color = LinLanInkSecondary, fontSize = 12.sp)
        }
        Text("运动记录", fontSize = 21.sp, fontWeight = FontWeight.Bold)
        if (records.isEmpty()) SafetyCard("第一段轨迹，从今天开始", "完成运动后，可在这里查看路线、里程和用时。记录保存在本机。")
        records.forEach { session ->
            Surface(modifier = Modifier.fillMaxWidth().clickable { finished = session }, shape = RoundedCornerShape(18.dp), color = LinLanSurface) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("%.2f km · %d:%02d".format(session.distanceMeters / 1000.0, session.durationSeconds / 60, session.durationSeconds % 60), fontWeight = FontWeight.Bold)
                    Text("平均 %.1f km/h".format(session.averageSpeedKmh), color = LinLanInkSecondary, fontSize = 12.sp)
                }
            }
        }
    }
    // The share dialog is closed before navigating to the chat.
    openedRecord?.let { record ->
        RunShareDialog(record, { openedRecord = null }, { first, second, third -> openedRecord = null; onOpenChat(first, second, third) })
    }
    if (permissionDialog) LocationPermissionExplanation(
        {
            permissionDialog = false
            // This list must stay the same as the one checked in the start button, or a granted
            // result could still leave a permission missing.
            permissionLauncher.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION) else emptyArray())
        },
        { permissionDialog = false },
    )
    // Confirming stops and saves the run. Dismissing the dialog leaves the run going.
    if (confirmStop) AlertDialog(
        onDismissRequest = { confirmStop = false },
        confirmButton = {
            TextButton(onClick = {
                confirmStop = false
                message = null
                RunRepository(context).stop()
            }) { Text("结束") }
        },
        dismissButton = { TextButton(onClick = { confirmStop = false }) { Text("继续运动") } },
        title = { Text("结束运动") },
        text = { Text("结束后会保存本次运动记录。") },
    )
}
