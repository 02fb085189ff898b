/*
 * Account-safety screens that talk to the server through LinLanApiClient. Each screen keeps its
 * state in remembered MutableState holders and starts one load when it enters composition. It
 * hands those same holders to top-level helpers that launch in the screen's coroutine scope. The
 * realname, devices and protection loaders shown here all follow one order: set busy, clear the
 * error, call the API, then store the result or the exception message, and finally clear busy.
 * Buttons read busy to stay disabled while a request runs. Nothing is cached between visits, so
 * every entry fetches fresh data.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import com.altevio.gcloud.tim.push.appdev.ui.common.LinLanNavBackButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 实名认证：显示认证状态；未认证时提交姓名与身份证号码。 */
@Composable
fun LinLanRealnameScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember with no key keeps one client for the life of this screen, so recompositions do not
    // ask the container again.
    val api = remember { LinLanAppContainer.apiClient() }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Null until a load succeeds. A failed load leaves it null, which is the case that shows the
    // reload button below.
    val status = remember { mutableStateOf<JSONObject?>(null) }
    val name = remember { mutableStateOf("") }
    val idNumber = remember { mutableStateOf("") }
    // Built once from the same state holders, so the first-entry effect and the reload button
    // share one closure.
    val load = remember { linLanRealnameLoadAction(scope, busy, error, api, status) }
    // The Unit key makes this run once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { load() }

    Scaffold(
        topBar = { TopAppBar(title = { LinLanTopBarTitle("实名认证") }, navigationIcon = { LinLanNavBackButton(onBack) }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            val current = status.value
            when {
                // While a load runs, this area stays empty. After a failed load, status is still
                // null and busy is false, so the retry button appears.
                current == null -> if (!busy.value) Button(onClick = load, content = reloadButtonLabel)
                // optBoolean gives false for a missing key, so a response without verified falls
                // through to the submission form.
                current.optBoolean("verified") -> {
                    Text("已实名认证", style = MaterialTheme.typography.titleMedium)
                    Text("姓名：" + current.optString("real_name"))
                    Text("证件号：" + current.optString("id_number"))
                }
                else -> {
                    Text("未实名认证", style = MaterialTheme.typography.titleMedium)
                    OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = realNameLabel, singleLine = true)
                    OutlinedTextField(idNumber.value, { idNumber.value = it }, Modifier.fillMaxWidth(), label = idNumberLabel, singleLine = true)
                    // Blank text in either field, or a request in flight, keeps this disabled. The
                    // launch uses the screen scope, so leaving the screen cancels a submit that is
                    // still running.
                    Button(
                        onClick = { scope.launch { submitRealname(busy, error, api, name, idNumber, status) } },
                        enabled = !busy.value && name.value.isNotBlank() && idNumber.value.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                        content = submitVerificationLabel,
                    )
                }
            }
            // Drawn after the when block, so it appears under whichever branch is active; a failed
            // submit keeps the form and adds the message beneath it.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Launches one status request. Clearing error first makes an old message vanish as soon as a retry
 * starts, and busy stays true until the request settles.
 */
internal fun linLanRealnameLoad(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: LinLanApiClient,
    status: MutableState<JSONObject?>,
) {
    scope.launch {
        busy.value = true
        error.value = null
        // Any thrown exception becomes the shown message. On failure the previously loaded status
        // is kept rather than cleared.
        runCatching { api.realnameStatus() }.onSuccess { status.value = it }.onFailure { error.value = it.message }
        busy.value = false
    }
}

/** 登录设备：待确认的新设备登录（允许 / 拒绝）与已登录设备（移除）。 */
@Composable
fun LinLanDevicesScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val api = remember { LinLanAppContainer.apiClient() }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val devices = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val challenges = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Starts checked. It is read when Allow is tapped, so toggling it changes only later
    // decisions.
    val trust = remember { mutableStateOf(true) }
    // One closure that reloads both lists, shared by the entry effect and the refresh button.
    val load = remember { linLanDevicesLoadAction(scope, busy, error, api, devices, challenges) }
    LaunchedEffect(Unit) { load() }

    Scaffold(
        topBar = { TopAppBar(title = { LinLanTopBarTitle("登录设备") }, navigationIcon = { LinLanNavBackButton(onBack) }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            error.value?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
            // The pending-login header, the trust checkbox and the trailing divider exist only
            // while at least one challenge is listed.
            if (challenges.value.isNotEmpty()) {
                Text("待确认的登录", Modifier.padding(16.dp), style = MaterialTheme.typography.titleSmall)
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = trust.value, onCheckedChange = { trust.value = it })
                    Text("允许后信任该设备")
                }
                challenges.value.forEach { item ->
                    ListItem(
                        headlineContent = { Text(item.optString("device_name")) },
                        supportingContent = { Text("确认码 " + item.optString("challenge_short_code")) },
                        trailingContent = {
                            Row {
                                // Allow sends the pair (true, current trust). Deny sends (false,
                                // false), so a rejection from this screen never asks for trust.
                                // All decision and removal buttons read the one shared busy flag.
                                TextButton(enabled = !busy.value, onClick = {
                                    scope.launch { decideDeviceChallenge(busy, error, api, item, true to trust.value, devices, challenges) }
                                }) { Text("允许") }
                                TextButton(enabled = !busy.value, onClick = {
                                    scope.launch { decideDeviceChallenge(busy, error, api, item, false to false, devices, challenges) }
                                }) { Text("拒绝") }
                            }
                        },
                    )
                }
                HorizontalDivider()
            }
            Text("已登录的设备", Modifier.padding(16.dp), style = MaterialTheme.typography.titleSmall)
            // For the device marked is_current, the supporting line names it as this device
            // instead of showing its last-active time.
            devices.value.forEach { item ->
                ListItem(
                    headlineContent = { Text(item.optString("device_name")) },
                    supportingContent = { Text(if (item.optBoolean("is_current")) "本机" else item.optString("last_active_at")) },
                    trailingContent = {
                        TextButton(enabled = !busy.value, onClick = {
                            scope.launch { revokeLinLanDevice(busy, error, api, item, devices, challenges) }
                        }) { Text("移除") }
                    },
                )
            }
            // Manual reload, disabled while any request runs so loads do not overlap from this
            // button.
            OutlinedButton(onClick = load, enabled = !busy.value, modifier = Modifier.padding(16.dp), content = refreshDevicesLabel)
        }
    }
}

/**
 * Same busy and error order as the realname loader, but it wraps the two-list refresh instead of a
 * single call.
 */
internal fun linLanDevicesLoad(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: LinLanApiClient,
    devices: MutableState<List<JSONObject>>,
    challenges: MutableState<List<JSONObject>>,
) {
    scope.launch {
        busy.value = true
        error.value = null
        // A failure stops the refresh where it happened. If loginDevices succeeded and
        // loginChallenges threw, devices already holds the new list while challenges keep the old
        // one.
        runCatching { linLanDevicesRefresh(api, devices, challenges) }.onFailure { error.value = it.message }
        busy.value = false
    }
}

/**
 * Runs the two requests one after the other and handles no errors itself; exceptions go to the
 * caller.
 */
internal suspend fun linLanDevicesRefresh(
    api: LinLanApiClient,
    devices: MutableState<List<JSONObject>>,
    challenges: MutableState<List<JSONObject>>,
) {
    devices.value = api.loginDevices()
    challenges.value = api.loginChallenges()
}

/** 设备保护：异地登录提醒与新设备登录验证（保存在服务端）。 */
@Composable
fun LinLanDeviceProtectionScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val api = remember { LinLanAppContainer.apiClient() }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Starts as an empty object, so has(key) is false for both switches until a load succeeds.
    val settings = remember { mutableStateOf(JSONObject()) }
    // One shared load closure used by the entry effect and by the reload button shown with an
    // error.
    val load = remember { DeviceProtectionLoadAction(scope, busy, error, api, settings) }
    LaunchedEffect(Unit) { load() }

    Scaffold(
        topBar = { TopAppBar(title = { LinLanTopBarTitle("设备保护") }, navigationIcon = { LinLanNavBackButton(onBack) }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Two fixed server keys, each paired with its row title.
            listOf("remote_login_alert" to "异地登录提醒", "login_verification" to "新设备登录验证").forEach { (key, title) ->
                SwitchRow(title, settings.value.optBoolean(key), enabled = !busy.value && settings.value.has(key)) {
                    // Each toggle launches its own update carrying the key and the new checked
                    // value.
                    scope.launch { DeviceProtectionUpdate(busy, error, api, key, it, settings).run() }
                }
            }
            // The reload button appears only together with an error message.
            error.value?.let {
                Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = load, content = reloadButtonLabel)
            }
        }
    }
}

/**
 * Loads the server-held settings, writing each state only through the three small setters below.
 * On failure the previously loaded object is kept.
 */
internal fun loadDeviceProtectionSettings(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: LinLanApiClient,
    settings: MutableState<JSONObject>,
) {
    scope.launch {
        setDeviceProtectionBusy(busy, true)
        setDeviceProtectionError(error, null)
        runCatching { api.securitySettings() }
            .onSuccess { setDeviceProtectionSettings(settings, it) }
            .onFailure { setDeviceProtectionError(error, it.message) }
        setDeviceProtectionBusy(busy, false)
    }
}

internal fun setDeviceProtectionBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setDeviceProtectionError(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setDeviceProtectionSettings(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

/** 帮助与反馈：选择类别、描述问题后提交。 */
@Composable
fun LinLanHelpScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // Text shown under the submit button; null shows nothing.
    val message = remember { mutableStateOf<String?>(null) }
    // Starts on the first of the three options, so a category is always selected.
    val category = remember { mutableStateOf("问题反馈") }
    val text = remember { mutableStateOf("") }

    Scaffold(
        topBar = { TopAppBar(title = { LinLanTopBarTitle("帮助与反馈") }, navigationIcon = { LinLanNavBackButton(onBack) }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // A single-choice group: selecting a row replaces category with that row's label.
            listOf("问题反馈", "功能建议", "其他").forEach { option ->
                Row(
                    Modifier.fillMaxWidth().selectable(selected = category.value == option, onClick = { category.value = option }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick = null leaves the row's selectable modifier as the only tap handler,
                    // so a tap on the radio and a tap on the label act the same.
                    RadioButton(selected = category.value == option, onClick = null)
                    Text(option)
                }
            }
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                placeholder = feedbackPlaceholder,
                minLines = 4,
                modifier = Modifier.fillMaxWidth(),
            )
            // Enabled only for non-blank text with no request running; category and text are
            // handed over as state holders.
            Button(
                onClick = { scope.launch { submitLinLanHelpFeedback(busy, message, category, text) } },
                enabled = !busy.value && text.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            ) { Text("提交") }
            message.value?.let { Text(it, Modifier.padding(top = 12.dp)) }
        }
    }
}

/** 防诈骗提醒：服务端下发的提醒文案。 */
@Composable
fun LinLanAntiFraudScreen(onBack: () -> Unit) {
    val content = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Fetched once per entry with a client taken straight from the container. The content is
    // trimmed, so leading or trailing blank lines from the server do not shift the text.
    LaunchedEffect(Unit) {
        runCatching { LinLanAppContainer.apiClient().antiFraudNotice() }
            .onSuccess { content.value = it.optString("content").trim() }
            .onFailure { error.value = it.message }
    }

    Scaffold(
        topBar = { TopAppBar(title = { LinLanTopBarTitle("防诈骗提醒") }, navigationIcon = { LinLanNavBackButton(onBack) }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            Text("防范电信网络诈骗提示", style = MaterialTheme.typography.titleMedium)
            // Nothing is shown for the notice until the fetch succeeds.
            content.value?.let { Text(it, Modifier.padding(vertical = 16.dp)) }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Acknowledging only leaves the screen through onBack; no request is made.
            Button(onClick = onBack, modifier = Modifier.fillMaxWidth(), content = acknowledgeButtonLabel)
        }
    }
}
