/*
 * Friend detail screen. It decodes the URL-encoded user id and title from the route, then reads
 * the user's brief profile, friendship, remark, mute and pin state from LinLanImManager into local
 * state. That read runs on entry and again each time friendsChanged emits. isFriend drives the
 * layout: friends get call icons, remark, mute, pin, send-message and delete, while others get
 * add-friend; block and report are offered to both. Actions launch in the screen scope and report
 * through detailMessage. Three boolean states open the remark, block and delete dialogs, which are
 * drawn after the Scaffold so they appear over it.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcCallManager
import com.altevio.gcloud.tim.push.appdev.rtc.LinLanRtcCallMediaType
import com.altevio.gcloud.tim.push.appdev.rtc.RtcCallPeer
import com.altevio.gcloud.tim.push.appdev.ui.common.LinLanAvatar
import com.altevio.gcloud.tim.push.appdev.ui.common.LinLanNavBackButton
import com.altevio.gcloud.tim.push.appdev.ui.common.rememberCallPermissionAction
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 好友详情：发消息或加好友，备注、免打扰、置顶，拉黑、举报、删除好友（连同会话）。
 */
@Composable
fun LinLanFriendDetailScreen(
    userId: String,
    conversationTitle: String,
    onBack: () -> Unit,
    onStartChat: (String, String, Boolean) -> Unit,
    onNavigateToReport: (String, String, String) -> Unit,
    onFriendDeleted: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Route arguments arrive URL-encoded; for example "a%40b" decodes to "a@b". The remember key
    // means decoding runs again only when the argument changes.
    val decodedId = remember(userId) { URLDecoder.decode(userId, StandardCharsets.UTF_8.name()) }
    val decodedTitle = remember(conversationTitle) { URLDecoder.decode(conversationTitle, StandardCharsets.UTF_8.name()) }
    // One-to-one conversation ids are "c2c_" plus the user id, so user u1 gives c2c_u1. Pinning
    // and starting a chat use this id, while muting uses the bare user id.
    val convId = "c2c_$decodedId"
    var brief by remember { mutableStateOf<LinLanImManager.UserBrief?>(null) }
    // False until the friend list has loaded, so the screen first renders in the non-friend
    // layout.
    var isFriend by remember { mutableStateOf(false) }
    // Holds the remark as last read from the friend list.
    var savedRemark by remember { mutableStateOf("") }
    // The remark as typed in the editor; savedRemark is what the IM service holds.
    val remark = remember { mutableStateOf("") }
    // Whether the remark dialog is open.
    val editingRemark = remember { mutableStateOf(false) }
    val muted = remember { mutableStateOf(false) }
    val pinned = remember { mutableStateOf(false) }
    // One shared line for errors and results of every action on this screen.
    val detailMessage = remember { mutableStateOf<String?>(null) }
    val showBlockConfirm = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    // Order is profile, friend list, then mute and pin flags. Only the friend-list fetch is
    // wrapped: if it fails, the message is shown and the earlier isFriend and remark are kept.
    suspend fun reload() {
        brief = LinLanImManager.fetchUserBrief(decodedId)
        runCatching { LinLanImManager.fetchFriendList() }
            .onSuccess { list ->
                val friend = list.firstOrNull { it.userID == decodedId }
                isFriend = friend != null
                savedRemark = friend?.friendRemark.orEmpty()
            }
            .onFailure { detailMessage.value = it.message }
        muted.value = LinLanImManager.isC2CMuted(decodedId)
        pinned.value = LinLanImManager.isConversationPinned(convId)
    }

    LaunchedEffect(decodedId) {
        reload()
        // collectLatest cancels a reload still running when a newer change arrives. This collect
        // does not return, so the effect lives until decodedId changes or the screen leaves.
        LinLanImManager.friendsChanged.collectLatest { reload() }
    }

    // Remark first, then the nickname, then the title the caller passed, then the id.
    val nickname = brief?.nickName?.takeIf { it.isNotBlank() }
    // Example: a blank remark with nickname "Tom" gives "Tom"; a blank remark, no usable nickname
    // and a blank title gives the raw id.
    val name = savedRemark.ifBlank { nickname ?: decodedTitle.ifBlank { decodedId } }

    // Rebuilt on each recomposition from the current name and avatar.
    val peer = RtcCallPeer(decodedId, name, brief?.faceUrl)
    val voiceCall = rememberCallPermissionAction(false) {
        LinLanRtcCallManager.startCall(context, peer, LinLanRtcCallMediaType.AUDIO)
    }
    val videoCall = rememberCallPermissionAction(true) {
        LinLanRtcCallManager.startCall(context, peer, LinLanRtcCallMediaType.VIDEO)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = profileDetailText,
                navigationIcon = { LinLanNavBackButton(onBack) },
                actions = {
                    if (isFriend) {
                        // Call icons are shown only to friends.
                        IconButton(onClick = voiceCall, content = ComposableSingletonsMainScreens.voiceCallIcon)
                        IconButton(onClick = videoCall, content = ComposableSingletonsMainScreens.videoCallIcon)
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        ) {
            Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                LinLanAvatar(brief?.faceUrl, name, 64.dp)
                Column(Modifier.weight(1f).padding(start = 16.dp)) {
                    Text(name, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    Text("ID：$decodedId", color = MaterialTheme.colorScheme.outline, fontSize = 13.sp)
                    // The nickname line appears only when a remark has replaced it as the title,
                    // so the real nickname stays visible.
                    if (savedRemark.isNotBlank() && nickname != null) {
                        Text("昵称：$nickname", color = MaterialTheme.colorScheme.outline, fontSize = 13.sp)
                    }
                }
            }
            detailMessage.value?.let {
                Text(it, modifier = Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.primary)
            }
            HorizontalDivider()
            if (isFriend) {
                ListItem(
                    modifier = Modifier.clickable {
                        remark.value = savedRemark
                        editingRemark.value = true
                    },
                    headlineContent = setRemarkText,
                    supportingContent = { Text(savedRemark.ifBlank { "未设置" }) },
                )
                // toggleable on the whole row, with the Switch's own handler set to null, makes
                // the row one tap target. The new value and the muted state go to setC2CMute.
                ListItem(
                    modifier = Modifier.toggleable(value = muted.value, onValueChange = { checked ->
                        scope.launch { setC2CMute(decodedId, checked, muted, detailMessage) }
                    }),
                    headlineContent = { Text("消息免打扰") },
                    trailingContent = { Switch(checked = muted.value, onCheckedChange = null) },
                )
                // Pinning works on the conversation id rather than the user id.
                ListItem(
                    modifier = Modifier.toggleable(value = pinned.value, onValueChange = { checked ->
                        scope.launch { setPinnedConversation(convId, checked, pinned, detailMessage) }
                    }),
                    headlineContent = { Text("置顶聊天") },
                    trailingContent = { Switch(checked = pinned.value, onCheckedChange = null) },
                )
                HorizontalDivider()
            }
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (isFriend) {
                    Button(
                        onClick = { onStartChat(convId, name, false) },
                        modifier = Modifier.fillMaxWidth(),
                        content = sendMessageButton,
                    )
                } else {
                    // Non-friends get the add-friend action in place of send-message.
                    Button(
                        onClick = { scope.launch { sendFriendRequest(decodedId, context, detailMessage) } },
                        modifier = Modifier.fillMaxWidth(),
                        content = addFriendButton,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Block only opens its confirm dialog; the actual call happens from the
                    // dialog.
                    OutlinedButton(
                        onClick = { showBlockConfirm.value = true },
                        modifier = Modifier.weight(1f),
                        content = blockFriendButton,
                    )
                    // Report leaves this screen with the id, the target type "user" and the shown
                    // name.
                    OutlinedButton(
                        onClick = { onNavigateToReport(decodedId, "user", name) },
                        modifier = Modifier.weight(1f),
                        content = reportTextButton,
                    )
                }
                // Deleting is offered only to friends, and like blocking it goes through a confirm
                // dialog.
                if (isFriend) {
                    Spacer(Modifier.height(8.dp))
                    TextButton(
                        onClick = { showDeleteConfirm.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        content = deleteFriendColoredText,
                    )
                }
            }
        }
    }

    if (editingRemark.value) {
        // The dialog edits only the draft, so cancel or dismiss leaves savedRemark untouched. The
        // clear icon empties the draft, and save hands the draft and the open flag to
        // saveFriendRemark.
        AlertDialog(
            onDismissRequest = { editingRemark.value = false },
            title = setRemarkText,
            text = {
                OutlinedTextField(
                    value = remark.value,
                    onValueChange = { remark.value = it },
                    label = remarkNameText,
                    placeholder = remarkHintText,
                    singleLine = true,
                    trailingIcon = { IconButton(onClick = { remark.value = "" }, content = closeIcon) },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { scope.launch { saveFriendRemark(decodedId, remark, editingRemark, detailMessage) } },
                    content = saveTextButton,
                )
            },
            dismissButton = { TextButton(onClick = { editingRemark.value = false }, content = cancelRemarkButton) },
        )
    }

    if (showBlockConfirm.value) {
        // Confirming runs blockFriend with the dialog's own flag and the message line.
        AlertDialog(
            onDismissRequest = { showBlockConfirm.value = false },
            title = blockDialogTitle,
            text = blockWarningText,
            confirmButton = {
                TextButton(
                    onClick = { scope.launch { blockFriend(decodedId, context, showBlockConfirm, detailMessage) } },
                    content = confirmBlockButton,
                )
            },
            dismissButton = { TextButton(onClick = { showBlockConfirm.value = false }, content = cancelBlockButton) },
        )
    }

    if (showDeleteConfirm.value) {
        // The warning names the person by the same resolved name the header shows.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = deleteFriendText,
            text = { Text("将同时删除与 $name 的聊天记录。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // The user id and the c2c conversation id are both passed, together
                            // with the callback to run once the friend is gone.
                            deleteFriendAndConversation(decodedId, convId, onFriendDeleted, detailMessage, showDeleteConfirm)
                        }
                    },
                    content = deleteTextButton,
                )
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = false }, content = cancelDeleteFriendButton) },
        )
    }
}
