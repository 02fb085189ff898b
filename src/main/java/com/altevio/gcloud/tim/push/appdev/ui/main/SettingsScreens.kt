/*
 * Compose screens for the user's settings: editing the profile, security and privacy, changing the
 * password, message notifications and teen mode. Each screen keeps its state in remembered
 * MutableState holders and gets either the API client or the local preferences from
 * LinLanAppContainer. Network work is launched in the screen's coroutine scope through suspend
 * helpers such as updateFriendVerify. The screen passes these helpers its state holders, so they
 * write results, errors and busy flags straight back into the UI. The notification and teen mode
 * screens only read and write local preferences. SwitchRow and PasswordField are the shared row
 * and field blocks the screens are built from.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.core.LinLanAppConstants
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.ui.common.LinLanAvatar
import com.altevio.gcloud.tim.push.appdev.ui.common.LinLanNavBackButton
import com.altevio.gcloud.tim.push.appdev.ui.common.rememberAlbumImageAction
import kotlinx.coroutines.launch

/**
 * Finishes an optimistic switch change. The caller has already flipped friendVerifyState and set
 * updatingState to true. This sends the new value to the server and then syncs it to the IM
 * profile. On any thrown error it restores previousValue and shows the error text.
 */
internal suspend fun updateFriendVerify(
    value: Boolean,
    apiClient: LinLanApiClient,
    context: Context,
    previousValue: Boolean,
    friendVerifyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    updatingState: MutableState<Boolean>
) {
    runCatching {
        // The switch maps to the server flag as true to 1 and false to 0, the same encoding the
        // profile screen reads back with allowType == 1.
        val verifyValue = if (value) 1 else 0
        apiClient.updateProfile(allowType = verifyValue)
        // The IM sync runs only after updateProfile returns without throwing, so a server failure
        // skips it and goes straight to onFailure.
        LinLanImManager.syncSelfProfile(null, null, verifyValue)
    }.onSuccess {
        Toast.makeText(context, if (value) "已开启好友验证" else "已关闭好友验证", Toast.LENGTH_SHORT).show()
    }.onFailure { throwable ->
        // Roll the switch back to its previous value and surface the error
        friendVerifyState.value = previousValue
        messageState.value = throwable.message
    }
    // This sits outside runCatching, so it runs on both success and failure. Without it the switch
    // would stay disabled after the first change.
    updatingState.value = false
}

/** 编辑资料：头像、昵称、ID（青柚号）与好友验证开关。 */
@Composable
fun LinLanEditProfileScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { LinLanAppContainer.apiClient() }
    // Filled from fetchProfile and handed to the avatar upload. It stays empty if the profile load
    // fails.
    val imUserId = remember { mutableStateOf("") }
    val avatarUrl = remember { mutableStateOf<String?>(null) }
    val nickname = remember { mutableStateOf("") }
    // chuanluId is the saved value shown in the ID row, and chuanluIdInput is the draft edited in
    // the dialog. Cancelling the dialog therefore leaves the displayed ID unchanged.
    val chuanluId = remember { mutableStateOf("") }
    val chuanluIdInput = remember { mutableStateOf("") }
    // Shows as on until fetchProfile answers.
    val friendVerify = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf<String?>(null) }
    val uploading = remember { mutableStateOf(false) }
    // Passed to submitChuanluIdUpdate. While it is true the dialog's confirm button is disabled.
    val chuanluIdSaving = remember { mutableStateOf(false) }
    val showChuanluIdDialog = remember { mutableStateOf(false) }
    val updating = remember { mutableStateOf(false) }
    // GetContent hands back a null uri when the user leaves the picker without choosing, and then
    // no upload is launched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { uploadPickedAvatar(uploading, context, it, api, imUserId, avatarUrl, message) } }
    }
    // Clicks on the avatar row go through rememberAlbumImageAction, which receives the launch of
    // the picker for any image MIME type.
    val pickAvatar = rememberAlbumImageAction { picker.launch("image/*") }
    // The Unit key makes the profile load run once when the screen enters composition, not on
    // every recomposition. If it fails, the default values stay and the error text is shown.
    LaunchedEffect(Unit) {
        runCatching { api.fetchProfile() }
            .onSuccess {
                imUserId.value = it.imUserId
                avatarUrl.value = it.avatarUrl
                nickname.value = it.nickname
                chuanluId.value = it.chuanluId
                // Only an allowType of exactly 1 turns the switch on. For example, 0 or any other
                // value shows it off.
                friendVerify.value = it.allowType == 1
            }
            .onFailure { message.value = it.message }
    }

    Scaffold(
        topBar = { TopAppBar(title = { LinLanTopBarTitle("个人资料") }, navigationIcon = { LinLanNavBackButton(onBack) }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            // Clicks are disabled while an upload is running, so a second pick can't start an
            // overlapping upload.
            Row(
                Modifier.fillMaxWidth().clickable(enabled = !uploading.value, onClick = pickAvatar).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LinLanAvatar(avatarUrl.value, nickname.value, 64.dp)
                Text(if (uploading.value) "上传中…" else "更换头像", Modifier.padding(start = 16.dp))
            }
            HorizontalDivider()
            OutlinedTextField(
                value = nickname.value,
                onValueChange = { nickname.value = it },
                label = { Text("昵称") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            )
            // Enabled only for a non-blank nickname. A nickname of only spaces keeps the button
            // disabled.
            Button(
                onClick = { scope.launch { submitNicknameUpdate(api, nickname, context, message) } },
                enabled = nickname.value.isNotBlank(),
                modifier = Modifier.padding(horizontal = 16.dp),
            ) { Text("保存昵称") }
            ListItem(
                modifier = Modifier.clickable {
                    // The draft is reset to the saved ID on every open, so text left from a
                    // cancelled edit doesn't come back.
                    chuanluIdInput.value = chuanluId.value
                    showChuanluIdDialog.value = true
                },
                headlineContent = { Text("ID") },
                trailingContent = { Text(chuanluId.value) },
            )
            // Optimistic update: the old value is kept for rollback, the switch flips at once, and
            // updating disables the row until updateFriendVerify clears it.
            SwitchRow("加我为好友时需要验证", friendVerify.value, enabled = !updating.value) { value ->
                val previous = friendVerify.value
                friendVerify.value = value
                updating.value = true
                scope.launch { updateFriendVerify(value, api, context, previous, friendVerify, message, updating) }
            }
            // One shared line shows errors from the profile load, the helpers and the
            // friend-verify rollback. Each new error replaces the last.
            message.value?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.outline) }
        }
    }

    // The dialog is composed after the Scaffold, so it appears over the screen while
    // showChuanluIdDialog is true.
    if (showChuanluIdDialog.value) {
        AlertDialog(
            onDismissRequest = { showChuanluIdDialog.value = false },
            title = { Text("修改ID") },
            text = {
                OutlinedTextField(value = chuanluIdInput.value, onValueChange = { chuanluIdInput.value = it }, label = { Text("新ID") }, singleLine = true)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // The input is trimmed before submitting, so for example "  abc " is
                            // sent as "abc". The helper gets the saved-ID, dialog and message
                            // holders to update.
                            submitChuanluIdUpdate(chuanluIdSaving, api, chuanluIdInput.value.trim(), context, chuanluId, showChuanluIdDialog, message)
                        }
                    },
                    enabled = chuanluIdInput.value.isNotBlank() && !chuanluIdSaving.value,
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showChuanluIdDialog.value = false }, content = cancelButtonLabel) },
        )
    }
}

/** 安全与隐私：修改密码、协议、退出登录、注销账号。 */
@Composable
fun LinLanSecurityPrivacyScreen(
    onBack: () -> Unit,
    onOpenLegal: (String, String) -> Unit,
    onOpenChangePassword: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { LinLanAppContainer.apiClient() }
    val showDelete = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = { TopAppBar(title = { LinLanTopBarTitle("安全与隐私") }, navigationIcon = { LinLanNavBackButton(onBack) }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            ListItem(modifier = Modifier.clickable(onClick = onOpenChangePassword), headlineContent = { Text("修改密码") })
            // Each legal entry passes a display title and the matching URL constant to the
            // caller's navigation.
            ListItem(
                modifier = Modifier.clickable { onOpenLegal("用户协议", LinLanAppConstants.USER_AGREEMENT_URL) },
                headlineContent = { Text("用户协议") },
            )
            ListItem(
                modifier = Modifier.clickable { onOpenLegal("隐私政策", LinLanAppConstants.PRIVACY_POLICY_URL) },
                headlineContent = { Text("隐私政策") },
            )
            HorizontalDivider()
            // Logging out goes through logoutAndNotify, which gets onLoggedOut to call.
            ListItem(
                modifier = Modifier.clickable { scope.launch { logoutAndNotify(onLoggedOut) } },
                headlineContent = { Text("退出登录") },
            )
            // Deleting the account only opens a confirmation dialog. Nothing is sent until the
            // dialog's confirm button is tapped.
            ListItem(
                modifier = Modifier.clickable { showDelete.value = true },
                headlineContent = { Text("注销账号", color = MaterialTheme.colorScheme.error) },
            )
            // Shows errors written by deleteAccountAndLogout through the message holder.
            message.value?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
        }
    }

    if (showDelete.value) {
        AlertDialog(
            onDismissRequest = { showDelete.value = false },
            title = { Text("注销账号") },
            text = { Text("注销后账号将被删除，无法再登录，且不可恢复。") },
            confirmButton = {
                TextButton(onClick = { scope.launch { deleteAccountAndLogout(api, context, onLoggedOut, showDelete, message) } }) {
                    // Confirm is shown in the error color to set the permanent deletion apart from
                    // dismissing.
                    Text("确认注销", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { showDelete.value = false }, content = cancelButtonLabel) },
        )
    }
}

/** 修改密码：原密码与新密码，成功后返回。 */
@Composable
fun LinLanChangePasswordScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { LinLanAppContainer.apiClient() }
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    // True from the tap until submitPasswordChange resets it. While true the button stays
    // disabled, which blocks repeated submissions.
    val submitting = remember { mutableStateOf(false) }

    Scaffold(
        topBar = { TopAppBar(title = { LinLanTopBarTitle("修改密码") }, navigationIcon = { LinLanNavBackButton(onBack) }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            PasswordField(current, "原密码")
            PasswordField(next, "新密码")
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The busy flag is set and the old error cleared before launching.
            // submitPasswordChange gets onBack, so it can leave the screen.
            Button(
                onClick = {
                    submitting.value = true
                    message.value = null
                    scope.launch { submitPasswordChange(api, current, next, context, onBack, message, submitting) }
                },
                enabled = current.value.isNotEmpty() && next.value.isNotEmpty() && !submitting.value,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            ) { Text("确认修改") }
        }
    }
}

/** A settings row switched by a tap anywhere on it. */
@Composable
internal fun SwitchRow(title: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    // The whole row is toggleable and carries the Switch role for accessibility. The inner Switch
    // gets onCheckedChange = null, so it only displays the state and each tap is handled once, by
    // the row.
    ListItem(
        modifier = Modifier.toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onChange),
        headlineContent = { Text(title) },
        trailingContent = { Switch(checked = checked, onCheckedChange = null, enabled = enabled) },
    )
}

/**
 * Input is always masked. keyboardType defaults to Password, and the teen mode screen passes
 * NumberPassword for its digit PIN.
 */
@Composable
private fun PasswordField(state: MutableState<String>, label: String, keyboardType: KeyboardType = KeyboardType.Password) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
    )
}

/** 消息通知：新消息通知与声音提醒（本机设置）。 */
@Composable
fun LinLanMessageNotifyScreen(onBack: () -> Unit) {
    // Preferences are read once into state. After that each toggle writes the preference first and
    // then the state, so the stored value and the switch match.
    val prefs = remember { LinLanAppContainer.appPrefs() }
    val notify = remember { mutableStateOf(prefs.messageNotifyEnabled) }
    val sound = remember { mutableStateOf(prefs.soundNotifyEnabled) }

    Scaffold(
        topBar = { TopAppBar(title = { LinLanTopBarTitle("消息通知") }, navigationIcon = { LinLanNavBackButton(onBack) }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            SwitchRow("新消息通知", notify.value) {
                prefs.messageNotifyEnabled = it
                notify.value = it
            }
            SwitchRow("声音", sound.value) {
                prefs.soundNotifyEnabled = it
                sound.value = it
            }
        }
    }
}

/** 青少年模式：设置 4 位数字密码开启；关闭时须输入同一密码。 */
@Composable
fun LinLanTeenModeScreen(onBack: () -> Unit) {
    // The enabled flag and the PIN both live in local preferences. The PIN is compared in plain
    // form below.
    val prefs = remember { LinLanAppContainer.appPrefs() }
    val enabled = remember { mutableStateOf(prefs.teenModeEnabled) }
    val pin = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = { TopAppBar(title = { LinLanTopBarTitle("青少年模式") }, navigationIcon = { LinLanNavBackButton(onBack) }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            Text(if (enabled.value) "青少年模式已开启" else "青少年模式未开启")
            PasswordField(pin, if (enabled.value) "输入密码" else "设置4位数字密码", KeyboardType.NumberPassword)
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // A single button both turns the mode on and off, depending on enabled. The PIN field
            // is cleared after every attempt, whether it succeeded or not.
            Button(
                onClick = {
                    if (enabled.value) {
                        // Turning the mode off needs an exact match with the stored PIN. On
                        // success the stored PIN is also cleared.
                        if (pin.value == prefs.teenModePin) {
                            prefs.teenModeEnabled = false
                            prefs.teenModePin = ""
                            enabled.value = false
                            message.value = null
                        } else {
                            message.value = "密码错误"
                        }
                    } else if (pin.value.matches(Regex("\\d{4}"))) {
                        // The PIN is stored before the flag is turned on, so an enabled mode
                        // always has a PIN to check against.
                        prefs.teenModePin = pin.value
                        prefs.teenModeEnabled = true
                        enabled.value = true
                        message.value = null
                    } else {
                        message.value = "请输入4位数字密码"
                    }
                    pin.value = ""
                },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            ) { Text(if (enabled.value) "关闭青少年模式" else "开启青少年模式") }
        }
    }
}
