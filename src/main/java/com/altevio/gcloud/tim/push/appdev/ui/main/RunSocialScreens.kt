/*
 * Provides the Compose screens for sharing runs: a compact chat card and a detail dialog for a
 * received RunShare, a dialog that picks a recipient and sends a RunSession, and a picker that
 * lists the user's runs for one chat. ChatRunPicker loads runs off the main thread. Tapping a run
 * swaps the picker for RunShareDialog with a fixed recipient, which skips contact loading.
 * RunShareDialog keeps some flags as raw State holders so sendRunShare can read and write them
 * from a coroutine. Both the card and the detail dialog draw the route with SharedRoute, and the
 * detail dialog hands endpoints to Baidu Maps.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.run.RoutePosition
import com.altevio.gcloud.tim.push.appdev.run.RunLocation
import com.altevio.gcloud.tim.push.appdev.run.RunRecords
import com.altevio.gcloud.tim.push.appdev.run.RunSession
import com.altevio.gcloud.tim.push.appdev.run.RunShare
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanAccent
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanDanger
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanInk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal val SportGreen = Color(0xFFC4EF69)

/**
 * Caps the card at 250dp wide and makes the whole surface one click target that runs onClick.
 */
@Composable
fun RunShareCard(card: RunShare, onClick: () -> Unit) {
    Column(
        modifier = Modifier.widthIn(max = 250.dp).fillMaxWidth()
            .background(LinLanInk, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Text("运动打卡", color = SportGreen, fontSize = 12.sp)
        Text(card.distance, color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.Bold)
        Text("${card.duration} · ${card.pace}", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
        // The guard keeps an empty route from reserving 80dp of blank canvas.
        if (card.route.isNotEmpty()) SharedRoute(card.route, Modifier.fillMaxWidth().height(80.dp))
        Text("查看运动详情 →", color = SportGreen, fontSize = 12.sp)
    }
}

/**
 * Maps each point into the largest square centred in the canvas, so the shape keeps its
 * proportions; x and y from 0 to 1 land inside that square. Example: on a 300×80 px canvas, square
 * is 80 and the horizontal inset is 110, so x=0.5, y=0.25 draws at (150, 20).
 */
@Composable
private fun SharedRoute(route: List<RoutePosition>, modifier: Modifier) {
    Canvas(modifier) {
        val square = minOf(size.width, size.height)
        fun point(item: RoutePosition) = Offset(
            (size.width - square) / 2f + square * item.x,
            (size.height - square) / 2f + square * item.y,
        )
        // Only consecutive points with the same segment are joined, so separate segments get no
        // connecting line. Points a(s0), b(s0), c(s1) draw a–b only.
        route.zipWithNext().forEach { (start, end) ->
            if (start.segment == end.segment) drawLine(SportGreen, point(start), point(end), 3.dp.toPx(), cap = StrokeCap.Round)
        }
        // The start gets a smaller white dot and the end a larger green dot drawn after it. With a
        // single point, both land on the same spot and the end dot covers the start.
        route.firstOrNull()?.let { drawCircle(Color.White, 4.dp.toPx(), point(it)) }
        route.lastOrNull()?.let { drawCircle(SportGreen, 5.dp.toPx(), point(it)) }
    }
}

@Composable
fun RunShareDetail(card: RunShare, onDismiss: () -> Unit) {
    val context = LocalContext.current
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = LinLanInk) {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("每一步，都值得记录", color = SportGreen, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // startedAt goes to Date as epoch milliseconds and is formatted in the device's
                // default time zone.
                Text(
                    SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA).format(Date(card.startedAt)),
                    color = Color.White.copy(alpha = 0.7f),
                )
                Text(card.distance, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                Text("运动时长  ${card.duration}\n平均配速  ${card.pace}", color = Color.White, lineHeight = 28.sp)
                if (card.route.isNotEmpty()) {
                    SharedRoute(card.route, Modifier.fillMaxWidth().height(220.dp))
                    Text("轨迹形状 · 不含具体位置", color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp)
                }
                // The hint shows if either endpoint exists, and each button appears only for a
                // non-null endpoint.
                if (card.start != null || card.end != null) {
                    Text("点击将起点或终点位置交给百度地图查看。", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                    card.start?.let { location -> TextButton({ openBaiduRunLocation(context, location, "运动起点") }) { Text("打开起点") } }
                    card.end?.let { location -> TextButton({ openBaiduRunLocation(context, location, "运动终点") }) { Text("打开终点") } }
                }
                Text("打开底部「运动」，记录你的下一次出发。", color = SportGreen, fontSize = 13.sp)
                TextButton(onDismiss) { Text("关闭") }
            }
        }
    }
}

/**
 * One local builder puts the same query parameters on both the app scheme and the web URL. src
 * carries this app's package name, and coord_type labels the stored coordinates as wgs84.
 */
private fun openBaiduRunLocation(context: Context, location: RunLocation, title: String) {
    fun uri(base: String) = Uri.parse(base).buildUpon()
        .appendQueryParameter("location", "${location.latitude},${location.longitude}")
        .appendQueryParameter("coord_type", "wgs84")
        .appendQueryParameter("title", title)
        .appendQueryParameter("content", "晨光运动记录")
        .appendQueryParameter("src", "andr.${context.packageName}")
        .appendQueryParameter("output", "html")
        .build()
    try {
        // setPackage limits the intent to the Baidu Maps app, so ActivityNotFoundException means
        // that app is missing. Only that case falls back to the web page. Any other failure, such
        // as a SecurityException, shows a toast instead. The ActivityNotFoundException clause must
        // stay before the Exception clause or it would never be reached.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri("baidumap://map/marker")).setPackage("com.baidu.BaiduMap"))
    } catch (e: ActivityNotFoundException) {
        // Without the Baidu Maps app, fall back to the web marker page.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri("https://api.map.baidu.com/marker")))
        }.onFailure {
            Toast.makeText(context, "未找到可打开地图的应用", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "暂时无法打开百度地图", Toast.LENGTH_LONG).show()
    }
}

/**
 * fixedRecipient is (id, name, isGroup). When it is given, that recipient is preselected and the
 * contact list and search are hidden.
 */
@Composable
fun RunShareDialog(
    run: RunSession,
    onDismiss: () -> Unit,
    onSent: (String, String, Boolean) -> Unit,
    fixedRecipient: Triple<String, String, Boolean>? = null,
) {
    val scope = rememberCoroutineScope()
    var contacts by remember { mutableStateOf<List<RunRecipient>>(emptyList()) }
    var selected by remember { mutableStateOf<RunRecipient?>(fixedRecipient?.let { RunRecipient(it.first, it.second, it.third) }) }
    // Route sharing starts on and endpoint sharing starts off, so exact locations are sent only
    // after an explicit opt-in.
    val includeRouteState = remember { mutableStateOf(true) }
    var includeRoute by includeRouteState
    val includeEndpointsState = remember { mutableStateOf(false) }
    var includeEndpoints by includeEndpointsState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    var loading by remember { mutableStateOf(true) }
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    var loadError by loadErrorState
    var query by remember { mutableStateOf("") }
    // loadAttempt keys the LaunchedEffect, so incrementing it from the retry button restarts the
    // load.
    var loadAttempt by remember { mutableIntStateOf(0) }

    // The card is sent, then onSent runs, and sending is cleared only after it returns. The dialog
    // and its buttons stay locked for the whole send.
    suspend fun send(recipient: RunRecipient) {
        sendRunShare(run, recipient, includeRouteState, includeEndpointsState, onSent, loadErrorState, sendingState)
    }

    // loading starts true, which keeps the send button disabled until this effect runs, even with
    // a fixed recipient.
    LaunchedEffect(loadAttempt) {
        if (fixedRecipient != null) {
            loading = false
            return@LaunchedEffect
        }
        loading = true
        loadError = null
        try {
            // contacts is assigned only after both fetches succeed, so a failure in either leaves
            // the previous list and shows the retry message. A group with a null or blank name is
            // listed under its groupID.
            contacts = LinLanImManager.fetchSelectableContacts()
                .filterNot { it.userId == "security_assistant" }
                .map { RunRecipient(it.userId, it.displayName, false) } +
                LinLanImManager.fetchJoinedGroups().map { RunRecipient(it.groupID, it.groupName?.takeIf(String::isNotBlank) ?: it.groupID, true) }
        } catch (e: Throwable) {
            loadError = "加载分享对象失败，请重试"
        } finally {
            loading = false
        }
    }

    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        title = { Text("分享运动") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(RunShare.from(run, false).summary, fontSize = 13.sp)
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(includeRoute, { includeRoute = it }, enabled = !sending)
                    Text("附上轨迹形状（不含经纬度）", Modifier.padding(top = 12.dp), fontSize = 12.sp)
                }
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(includeEndpoints, { includeEndpoints = it }, enabled = !sending)
                    Text("附上起终点位置，允许用百度定位", Modifier.padding(top = 12.dp), fontSize = 12.sp)
                }
                // The warning is visible only while endpoint sharing is checked.
                if (includeEndpoints) Text("接收者可查看、转发起终点的具体位置。", color = LinLanDanger, fontSize = 12.sp)
                if (fixedRecipient == null) {
                    OutlinedTextField(query, { query = it }, enabled = !sending, label = { Text("搜索私聊或群聊") }, singleLine = true)
                    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    loadError?.let {
                        Text(it, color = LinLanDanger)
                        // The same error state is handed to sendRunShare, so retry is hidden while
                        // a send is running.
                        if (!sending) TextButton({ loadAttempt++ }) { Text("重新加载") }
                    }
                    LazyColumn(Modifier.heightIn(max = 220.dp)) {
                        // Matching is a case-insensitive substring test, so an empty query lists
                        // everyone. The key joins the group flag and the id, so a user and a group
                        // with the same id stay distinct items.
                        val matches = contacts.filter { it.name.contains(query, ignoreCase = true) }
                        if (!loading && matches.isEmpty()) item { Text("暂无可分享的对象") }
                        items(matches, key = { "${it.group}:${it.id}" }) { item ->
                            Text(item.name, Modifier.clickable(enabled = !sending) { selected = item })
                        }
                    }
                }
                // With a fixed recipient the list area is hidden, so errors appear here instead.
                loadError?.takeIf { fixedRecipient != null }?.let { Text(it, color = LinLanDanger) }
                selected?.let { Text("将发送给：${it.name}", color = LinLanAccent, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(
                {
                    // sending is set before launching, which disables the button on the next
                    // recomposition and blocks a double send. The coroutine belongs to
                    // rememberCoroutineScope, so it is cancelled if the dialog leaves composition.
                    selected?.let { value ->
                        sending = true
                        loadError = null
                        scope.launch { send(value) }
                    }
                },
                enabled = selected != null && !sending && !loading,
            ) {
                Text(if (sending) "发送中…" else "发送")
            }
        },
        dismissButton = { TextButton(onDismiss, enabled = !sending) { Text("取消") } },
    )
}

/**
 * Shows the signed-in user's recorded runs and shares the tapped one straight into the chat given
 * by peerId, title and group.
 */
@Composable
fun ChatRunPicker(peerId: String, title: String, group: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var runs by remember { mutableStateOf<List<RunSession>>(emptyList()) }
    var pickedRun by remember { mutableStateOf<RunSession?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        runCatching {
            // A blank user id fails require, which lands in onFailure and shows the load error
            // instead of listing runs.
            val userId = LinLanAppContainer.sessionStore().currentSession().userId.also { require(it.isNotBlank()) }
            // Listing runs on Dispatchers.IO keeps it off the main thread. Runs with no points or
            // zero duration are dropped before display.
            withContext(Dispatchers.IO) { RunRecords.list(context, userId, false) }
                .filter { it.points.isNotEmpty() && it.durationSeconds > 0 }
        }.onSuccess { runs = it }
            .onFailure { error = "加载运动记录失败，请关闭后重试" }
        // Runs after both success and failure, so the progress bar always goes away.
        loading = false
    }
    // Once a run is picked, this composable renders only the share dialog. runs stay remembered,
    // so cancelling returns to the same list without reloading. A completed send ignores the sent
    // values and closes the whole picker.
    pickedRun?.let { value ->
        RunShareDialog(value, onDismiss = { pickedRun = null }, onSent = { _, _, _ -> onDismiss() }, fixedRecipient = Triple(peerId, title, group))
        return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("分享运动记录") },
        text = {
            LazyColumn(Modifier.heightIn(max = 350.dp)) {
                if (loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
                error?.let { item { Text(it, color = LinLanDanger) } }
                // The empty message appears only after a load that finished without an error.
                if (!loading && error == null && runs.isEmpty()) item { Text("暂无可分享的运动记录") }
                items(runs) { value ->
                    Text(value.summary, Modifier.clickable { pickedRun = value })
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text("关闭") } },
    )
}
