/*
 * Chat screen for one-to-one and group conversations. A single SnapshotStateList of messages is
 * filled by the first history page and then changed by several concurrent effects: incoming
 * messages, revokes, read receipts, group changes and paging back through older history.
 * suppressBottomScroll is a one-shot flag. Code that inserts older rows or jumps to a message sets
 * it, so the auto-scroll to the newest message skips once. Outgoing media shows an optimistic
 * bubble at once, with upload progress keyed by the message object's identity hash (0 to 100, or
 * -1 for a failure), and is replaced by the sent message when the send returns.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)

package com.altevio.gcloud.tim.push.appdev.ui.main

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.data.local.PinnedMessage
import com.altevio.gcloud.tim.push.appdev.im.LinLanEmojiCatalog
import com.altevio.gcloud.tim.push.appdev.im.LinLanGroupPolicy
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.run.RunShare
import com.altevio.gcloud.tim.push.appdev.im.LinLanQuoteHelper
import com.altevio.gcloud.tim.push.appdev.im.LinLanVoiceRecorder
import com.altevio.gcloud.tim.push.appdev.notify.LinLanMessageAlertCenter
import com.altevio.gcloud.tim.push.appdev.ui.common.LinLanAvatar
import com.altevio.gcloud.tim.push.appdev.ui.common.LinLanUriCache
import com.altevio.gcloud.tim.push.appdev.ui.common.PermissionCopy
import com.altevio.gcloud.tim.push.appdev.ui.common.rememberAlbumImageAction
import com.altevio.gcloud.tim.push.appdev.ui.common.rememberAlbumVideoAction
import com.altevio.gcloud.tim.push.appdev.ui.common.rememberExplainedPermissionAction
import com.altevio.gcloud.tim.push.appdev.ui.common.rememberFilePickAction
import com.altevio.gcloud.tim.push.appdev.ui.common.LinLanVoiceRecordOverlay
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanInkSecondary
import com.altevio.gcloud.tim.push.appdev.ui.theme.MintCard
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMMessageReceipt
import java.io.File
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

internal val QqDivider = Color(0xFFE5E5E5)

/** How many messages one page of history holds. */
private const val HISTORY_PAGE_SIZE = 20

/** The @-all member a mention picker offers first (the SDK's at-all tag). */
private const val AT_ALL_USER_ID = "__kImSDK_MesssageAtALL__"

/**
 * 聊天：一对一或群聊。消息历史向上翻页，收发文字、表情、@、引用、图片、视频、文件、语音；长按消息可复制、
 * 引用、撤回、置顶；已读回执、撤回与群禁言实时更新。
 */
@Composable
fun LinLanChatScreen(
    onOpenRealname: () -> Unit,
    conversationId: String,
    title: String,
    isGroup: Boolean,
    onBack: () -> Unit,
    onOpenGroupDetail: (String, String) -> Unit,
    onOpenFriendDetail: (String, String) -> Unit,
    onForwardMessages: (List<V2TIMMessage>, Boolean, String) -> Unit,
    onOpenMergerDetail: (V2TIMMessage) -> Unit,
    onPickContactCard: () -> Unit,
    onOpenChatSearch: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Route arguments are URL-encoded and decoded once per value.
    val decodedConversationId = remember(conversationId) { URLDecoder.decode(conversationId, StandardCharsets.UTF_8.name()) }
    val decodedTitle = remember(title) { URLDecoder.decode(title, StandardCharsets.UTF_8.name()) }
    // Everything after the first underscore: c2c_u1 gives u1, and c2c_a_b gives a_b.
    val peerId = decodedConversationId.substringAfter('_')
    // Exactly one of receiver and groupId is non-empty. Send helpers get both, with an empty
    // string for the unused one.
    val receiver = if (isGroup) "" else peerId
    val groupId = if (isGroup) peerId else ""
    val messages = remember { mutableStateListOf<V2TIMMessage>() }
    val selectedMsgIds = remember { mutableStateListOf<String>() }
    // Stays 0 in one-to-one chats and until group roles have loaded.
    val selfGroupRole = remember { mutableIntStateOf(0) }
    val groupMemberRoleMap = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Identity hash of an optimistic message mapped to its upload percent, or to -1 after a
    // failure.
    val mediaSendProgress = remember { mutableStateMapOf<Int, Int>() }
    // Group receipts record which message ids someone has read; one-to-one receipts instead move
    // peerReadThrough, a timestamp.
    val peerReadIDs = remember { mutableStateListOf<String>() }
    val peerReadThrough = remember { mutableLongStateOf(0L) }
    val listState = rememberLazyListState()
    val highlightedMsgId = remember { mutableStateOf<String?>(null) }
    val multiSelectMode = remember { mutableStateOf(false) }
    val menuMsg = remember { mutableStateOf<V2TIMMessage?>(null) }
    val mediaPreview = remember { mutableStateOf<ChatMediaPreview?>(null) }
    val runPicker = remember { mutableStateOf(false) }
    val groupProfileAccess = remember { mutableStateOf(true) }
    val groupSendBlocked = remember { mutableStateOf(false) }
    val groupSendBlockedHint = remember { mutableStateOf("") }
    val input = remember { mutableStateOf("") }
    val mentionNameToUserId = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val mentionPickerDismissed = remember { mutableStateOf(false) }
    val mentionMembers = remember { mutableStateOf<List<MentionMember>>(emptyList()) }
    val voiceInputMode = remember { mutableStateOf(false) }
    val showEmoji = remember { mutableStateOf(false) }
    val showMorePanel = remember { mutableStateOf(false) }
    val inputFocus = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // One-shot: the next message-count change skips the scroll to the newest message and clears
    // the flag.
    val suppressBottomScroll = remember { mutableStateOf(false) }
    val historyLoading = remember { mutableStateOf(false) }
    val historyEndReached = remember { mutableStateOf(false) }
    // False until the first page is in place. It gates both the top-of-list paging and the
    // auto-scroll, so neither acts on the empty list.
    val historyReady = remember { mutableStateOf(false) }
    val quoteTarget = remember { mutableStateOf<V2TIMMessage?>(null) }
    val pinStore = remember { LinLanAppContainer.pinnedMessageStore() }
    val pinsVersion by pinStore.changed.collectAsState()
    val cloudPins = remember { mutableStateOf<List<PinnedMessage>>(emptyList()) }
    // Group pins come from the server into cloudPins. One-to-one pins are read from the local
    // store again whenever its changed counter moves.
    val pins = if (isGroup) cloudPins.value else remember(pinsVersion) { pinStore.list(decodedConversationId) }
    val voiceRecorder = remember { LinLanVoiceRecorder(context) }
    val voiceRecording = remember { mutableStateOf(false) }
    val voiceCancelMode = remember { mutableStateOf(false) }
    // Resting level of the recording meter; finishVoice puts it back to this value.
    val voiceLevel = remember { mutableFloatStateOf(0.2f) }
    // Null means unknown. The banner shows only for false, so a failed status fetch (getOrNull)
    // shows no banner.
    val realnameVerified = remember { mutableStateOf<Boolean?>(null) }

    DisposableEffect(decodedConversationId) {
        // Registered per conversation id; the effect restarts with a new registration if the id
        // changes.
        LinLanMessageAlertCenter.setActiveConversation(decodedConversationId)
        ClearActiveConversationOnDispose()
    }
    DisposableEffect(voiceRecorder) { StopVoiceOnDispose(voiceRecorder) }
    // 实名横幅：回到前台时重新读取本人实名状态。
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // An observer added to a lifecycle that is already resumed is still sent ON_RESUME, so
        // both branches also run when the chat first opens.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Re-read on every resume, so finishing verification elsewhere hides the banner
                // when the user returns.
                scope.launch {
                    realnameVerified.value = runCatching { LinLanAppContainer.apiClient().realnameStatus().optBoolean("verified") }.getOrNull()
                }
            }
            if (event == Lifecycle.Event.ON_RESUME) {
                // When consume returns a message id for this conversation, the list pages back to
                // that message and highlights it.
                ChatSearchBus.consume(decodedConversationId)?.let {
                    locateMessageById(it, scope, messages, HISTORY_PAGE_SIZE, decodedConversationId, isGroup, context, listState, suppressBottomScroll, highlightedMsgId)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveChatObserverOnDispose(lifecycleOwner, observer)
    }
    LaunchedEffect(decodedConversationId) {
        // A failed first fetch behaves like an empty conversation.
        val page = runCatching { LinLanImManager.fetchHistory(decodedConversationId, HISTORY_PAGE_SIZE, null) }.getOrDefault(emptyList())
        messages.clear()
        messages.addAll(page)
        // Example: 7 messages against a page size of 20 means there is nothing older, so the "no
        // more" row shows and paging stops.
        historyEndReached.value = page.size < HISTORY_PAGE_SIZE
        // With 7 messages and the end reached, rows are the header at 0 and messages at 1 to 7, so
        // index 7 is the newest message.
        if (page.isNotEmpty()) listState.scrollToItem(page.size)
        // Set only after the scroll, so the top-edge paging collector does not see index 0 of the
        // freshly filled list as a request for more.
        historyReady.value = true
        // Failures of the read mark are ignored.
        runCatching { LinLanImManager.markConversationRead(decodedConversationId, page) }
        // Receipts are fetched only for this user's own messages. The last argument is true for
        // one-to-one, matching the branch applyReadReceipts takes.
        page.filter { it.isSelf }.takeIf { it.isNotEmpty() }?.let { own ->
            applyReadReceipts(isGroup, peerId, peerReadIDs, peerReadThrough, LinLanImManager.fetchReadReceipts(own), !isGroup)
        }
        if (isGroup) {
            groupMemberRoleMap.value = runCatching { LinLanImManager.fetchGroupMemberRoleMap(groupId) }.getOrDefault(emptyMap())
            // A user missing from the role map counts as role 0.
            selfGroupRole.intValue = groupMemberRoleMap.value[V2TIMManager.getInstance().loginUser].orZero()
            groupProfileAccess.value = runCatching { LinLanGroupPolicy.fetchMemberProfileAccessEnabled(groupId) }.getOrDefault(true)
            // The @-all entry comes first, then every other member by nickname, or by id when the
            // nickname is blank or missing. Each member's profile is fetched one after another.
            mentionMembers.value = listOf(MentionMember(AT_ALL_USER_ID, "全体成员", true)) +
                groupMemberRoleMap.value.keys.filter { it != V2TIMManager.getInstance().loginUser }
                    .map { MentionMember(it, LinLanImManager.fetchUserBrief(it)?.nickName?.ifBlank { it } ?: it, false) }
            reloadGroupPins(isGroup, groupId, cloudPins)
        }
        // Runs for one-to-one chats too, where it always clears the blocked state.
        applyGroupSendPermission(isGroup, peerId, selectedMsgIds, groupSendBlocked, groupSendBlockedHint, multiSelectMode, showEmoji, showMorePanel, voiceInputMode, quoteTarget)
    }
    // Separate effects let each flow be collected at the same time; all restart when the
    // conversation changes.
    LaunchedEffect(decodedConversationId) {
        LinLanImManager.incomingMessage.collect(
            IncomingMessageHandler(decodedConversationId, isGroup, messages, peerId, selectedMsgIds, groupSendBlocked, groupSendBlockedHint, multiSelectMode, showEmoji, showMorePanel, voiceInputMode, quoteTarget),
        )
    }
    LaunchedEffect(decodedConversationId) {
        LinLanImManager.revokedMessages.collect(RevokedMessageHandler(messages, decodedConversationId, isGroup))
    }
    LaunchedEffect(decodedConversationId) {
        LinLanImManager.readReceipts.collect(ReadReceiptCollector<Unit>(isGroup, peerId, peerReadIDs, peerReadThrough))
    }
    LaunchedEffect(decodedConversationId) {
        val gate = GroupSendPermissionGate(groupId, isGroup, peerId, selectedMsgIds, groupSendBlocked, groupSendBlockedHint, multiSelectMode, showEmoji, showMorePanel, voiceInputMode, quoteTarget)
        LinLanImManager.groupChanged.collect {
            // Every group change re-checks whether the user may speak, and group pins are reloaded
            // only when the change matches this group.
            gate(it)
            reloadGroupPinsIfMatch(it, groupId, isGroup, cloudPins)
        }
    }
    // 滚动到顶部时加载更早一页。
    LaunchedEffect(listState) {
        // Emits true when the first page is ready and the top row is visible. distinctUntilChanged
        // makes it fire once per arrival at the top, not on every scroll frame.
        snapshotFlow { historyReady.value && listState.firstVisibleItemIndex == 0 }
            .distinctUntilChanged()
            .collect(LinLanChatHistoryCollector(messages, listState, decodedConversationId, HISTORY_PAGE_SIZE, historyLoading, historyEndReached, suppressBottomScroll))
    }
    // New messages scroll the list to the bottom, unless older history or a located message was
    // just put in place.
    LaunchedEffect(messages.size) {
        // Consumes the one-shot flag, so only the change right after an insert of older rows or a
        // locate is skipped.
        if (suppressBottomScroll.value) {
            suppressBottomScroll.value = false
        } else if (messages.isNotEmpty() && historyReady.value) {
            // Scrolls to the newest message.
            listState.scrollToItem(messages.size)
        }
    }

    // An empty result from the picker means nothing was picked, and nothing is sent.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) scope.launch { sendPickedImages(uris, context, receiver, groupId, messages, mediaSendProgress) }
    }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { sendPickedVideo(context, uri, receiver, groupId, messages, mediaSendProgress) }
    }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { sendPickedFile(uri, context, receiver, groupId, messages, mediaSendProgress) }
    }
    // Rebuilt on every recomposition with the current state holders and pins.
    val chatItem = LinLanChatItem(
        messages, selectedMsgIds, isGroup, selfGroupRole, groupMemberRoleMap, mediaSendProgress, decodedTitle, peerReadIDs,
        context, scope, onOpenFriendDetail, onOpenGroupDetail, onOpenMergerDetail, peerId, keyboardController,
        decodedConversationId, listState, highlightedMsgId, peerReadThrough, multiSelectMode, menuMsg, messages, mediaPreview,
        groupProfileAccess, groupSendBlocked, input, mentionNameToUserId, mentionPickerDismissed, voiceInputMode, showEmoji,
        inputFocus, HISTORY_PAGE_SIZE, suppressBottomScroll, groupId, pins, cloudPins, pinStore, true, onForwardMessages,
        quoteTarget, showMorePanel,
    )

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(decodedTitle) },
                    navigationIcon = { TextButton(onClick = onBack) { Text("返回") } },
                    actions = {
                        TextButton(onClick = onOpenChatSearch) { Text("搜索") }
                        if (!isGroup) TextButton(onClick = { onOpenFriendDetail(peerId, decodedTitle) }) { Text("详情") }
                        else TextButton(onClick = { onOpenGroupDetail(peerId, decodedTitle) }) { Text("详情") }
                    },
                )
            },
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding)) {
                // Tapping the banner opens realname verification.
                if (realnameVerified.value == false) {
                    Text(
                        "你尚未完成实名认证，点击前往认证",
                        modifier = Modifier.fillMaxWidth().background(MintCard).clickable(onClick = onOpenRealname).padding(10.dp),
                        fontSize = 13.sp,
                    )
                }
                // Only the first pin is shown. Tapping it locates that message, paging back if
                // needed.
                pins.firstOrNull()?.let { pin ->
                    Text(
                        "置顶：${pin.sender}: ${pin.summary}",
                        modifier = Modifier.fillMaxWidth().background(MintCard).clickable {
                            PinnedMessageLocate(scope, messages, HISTORY_PAGE_SIZE, decodedConversationId, isGroup, context, listState, suppressBottomScroll, highlightedMsgId)(pin.msgId)
                        }.padding(10.dp),
                        fontSize = 13.sp,
                        maxLines = 1,
                    )
                }
                LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // When shown, this header takes index 0 and moves every message row down by
                    // one, which is why scroll targets add one once the end is reached.
                    if (historyEndReached.value) item { Text("没有更多消息了", Modifier.fillMaxWidth().padding(8.dp), color = LinLanInkSecondary, fontSize = 12.sp) }
                    // Optimistic messages may have no msgID yet, so their identity hash serves as
                    // the key, the same value mediaSendProgress uses.
                    items(messages.size, key = { i -> messages[i].msgID ?: System.identityHashCode(messages[i]) }) { i -> chatItem(this, i) }
                }
                if (multiSelectMode.value) {
                    // Multi-select: the ticked messages go on one by one or as one merged record.
                    fun forwardSelected(merge: Boolean) {
                        // Picked in list order, not in the order they were ticked. With nothing
                        // ticked the call does nothing and multi-select stays open.
                        val picked = messages.filter { it.msgID in selectedMsgIds }
                        if (picked.isEmpty()) return
                        multiSelectMode.value = false
                        selectedMsgIds.clear()
                        // A merged forward is titled after the chat; a one-by-one forward gets an
                        // empty title.
                        onForwardMessages(picked, merge, if (merge) "${decodedTitle}的聊天记录" else "")
                    }
                    HorizontalDivider(color = QqDivider)
                    Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                        // Cancel leaves multi-select and drops the ticks.
                        TextButton(onClick = { multiSelectMode.value = false; selectedMsgIds.clear() }, content = ComposableSingletonsMainScreens.cancelLabel)
                        TextButton(onClick = { forwardSelected(false) }, content = ComposableSingletonsMainScreens.forwardOneByOneLabel)
                        TextButton(onClick = { forwardSelected(true) }, content = ComposableSingletonsMainScreens.mergeForwardLabel)
                    }
                } else ChatInputBar(
                    context, scope, isGroup, receiver, groupId, input, quoteTarget, mentionNameToUserId, mentionPickerDismissed,
                    mentionMembers.value, groupSendBlocked.value, groupSendBlockedHint.value, voiceInputMode, showEmoji, showMorePanel,
                    inputFocus, messages, mediaSendProgress, voiceRecorder, voiceRecording, voiceCancelMode, voiceLevel,
                    onPickImages = rememberAlbumImageAction { imagePicker.launch("image/*") },
                    onPickVideo = rememberAlbumVideoAction { videoPicker.launch("video/*") },
                    onPickFile = rememberFilePickAction { filePicker.launch("*/*") },
                    onPickContactCard = onPickContactCard,
                    onPickRun = { runPicker.value = true },
                )
            }
        }
        // Drawn inside the Box after the Scaffold, so it appears over the chat while recording.
        LinLanVoiceRecordOverlay(voiceRecording.value, voiceCancelMode.value, voiceLevel.floatValue)
        // The preview layer covers the whole chat until it is dismissed.
        mediaPreview.value?.let { preview -> ChatMediaPreviewLayer(preview, mediaDismissHandler(mediaPreview)) }
        // A run card the picker sent is the chat's newest message; it is added as the chat's own sends are.
        if (runPicker.value) ChatRunPicker(peerId, decodedTitle, isGroup) {
            runPicker.value = false
            scope.launch {
                runCatching { LinLanImManager.fetchHistory(decodedConversationId, 1, null) }.getOrDefault(emptyList())
                    .filter { sent -> messages.none { it.msgID == sent.msgID } }.let { messages.addAll(it) }
            }
        }
    }
}

/**
 * Used where a role map lookup may miss.
 */
private fun Int?.orZero(): Int = this ?: 0

/**
 * The composer. It returns early when sending is blocked, so none of the quote row, mention picker
 * or panels render. Text sends clear the input before launching, and voice input runs a press loop
 * inside pointerInput.
 */
@Composable
private fun ChatInputBar(
    context: Context,
    scope: CoroutineScope,
    isGroup: Boolean,
    receiver: String,
    groupId: String,
    input: MutableState<String>,
    quoteTarget: MutableState<V2TIMMessage?>,
    mentionNameToUserId: MutableState<Map<String, String>>,
    mentionPickerDismissed: MutableState<Boolean>,
    mentionMembers: List<MentionMember>,
    sendBlocked: Boolean,
    sendBlockedHint: String,
    voiceInputMode: MutableState<Boolean>,
    showEmoji: MutableState<Boolean>,
    showMorePanel: MutableState<Boolean>,
    inputFocus: FocusRequester,
    messages: SnapshotStateList<V2TIMMessage>,
    mediaSendProgress: SnapshotStateMap<Int, Int>,
    voiceRecorder: LinLanVoiceRecorder,
    voiceRecording: MutableState<Boolean>,
    voiceCancelMode: MutableState<Boolean>,
    voiceLevel: MutableFloatState,
    onPickRun: () -> Unit,
    onPickImages: () -> Unit,
    onPickVideo: () -> Unit,
    onPickFile: () -> Unit,
    onPickContactCard: () -> Unit,
) {
    // Shows the block reason, or a default hint when the reason is blank.
    if (sendBlocked) {
        Text(sendBlockedHint.ifBlank { "当前无法发言" }, Modifier.fillMaxWidth().padding(16.dp), color = LinLanInkSecondary)
        return
    }
    HorizontalDivider(color = QqDivider)
    // A pending quote shows a one-line summary with a cancel button; it is cleared again on send.
    quoteTarget.value?.let { quoted ->
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "引用 ${LinLanQuoteHelper.senderName(quoted)}: ${LinLanEmojiCatalog.previewText(LinLanImManager.messagePreview(quoted))}",
                Modifier.weight(1f), fontSize = 12.sp, color = LinLanInkSecondary, maxLines = 1,
            )
            TextButton(onClick = { quoteTarget.value = null }) { Text("取消引用") }
        }
    }
    // The @ picker opens while the text ends with "@" in a group, until a member is picked.
    if (isGroup && !mentionPickerDismissed.value && input.value.endsWith("@") && mentionMembers.isNotEmpty()) {
        // The list is capped in height, so a long member list scrolls inside it instead of pushing
        // the input bar down.
        LazyColumn(Modifier.heightIn(max = 220.dp)) {
            items(mentionMembers.size, contentType = MentionLazyItemsContentTypeAt(MentionNullContentType, mentionMembers)) { i ->
                MentionItemContent(mentionMembers, input, mentionNameToUserId, mentionPickerDismissed)(this, i)
            }
        }
    }
    // Voice mode needs microphone permission and is entered only through this action; switching to
    // voice also hides the emoji grid.
    val toVoice = rememberExplainedPermissionAction(listOf(Manifest.permission.RECORD_AUDIO), PermissionCopy.MICROPHONE) {
        voiceInputMode.value = true
        showEmoji.value = false
    }
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { if (voiceInputMode.value) voiceInputMode.value = false else toVoice() }) {
            Text(if (voiceInputMode.value) "键盘" else "语音")
        }
        if (voiceInputMode.value) {
            // 80 dp in pixels at the current density; on a 2.75 density screen that is 220 px of
            // upward drag to reach cancel mode.
            val cancelThresholdPx = with(LocalDensity.current) { 80.dp.toPx() }
            // The pointerInput keys are receiver and groupId, so gesture handling restarts if the
            // send target changes.
            Box(
                Modifier.weight(1f).heightIn(min = 44.dp).background(MintCard, RoundedCornerShape(8.dp)).pointerInput(receiver, groupId) {
                    awaitPointerEventScope {
                        // Each pass of the loop handles one press, from finger down to release.
                        while (true) {
                            voicePressGesture(context, cancelThresholdPx, voiceRecording, showEmoji, showMorePanel, voiceCancelMode, voiceLevel, voiceRecorder, scope, receiver, groupId, messages, mediaSendProgress)
                        }
                    }
                },
                contentAlignment = Alignment.Center,
            ) { Text(if (voiceRecording.value) "松开 发送" else "按住 说话") }
        } else {
            // Each edit is passed through coerceAfterEdit together with the previous value. A
            // value ending in "@" reopens the mention picker even after an earlier pick closed it.
            TextField(
                value = input.value,
                onValueChange = {
                    val next = LinLanEmojiCatalog.coerceAfterEdit(input.value, it)
                    if (next.endsWith("@")) mentionPickerDismissed.value = false
                    input.value = next
                },
                modifier = Modifier.weight(1f).focusRequester(inputFocus),
                placeholder = { Text("输入消息") },
                visualTransformation = LinLanEmojiCatalog.inputVisualTransformation,
                keyboardOptions = KeyboardOptions.Default,
                maxLines = 4,
            )
        }
        // The emoji grid and the more panel exclude each other; opening one closes the other.
        TextButton(onClick = { showEmoji.value = !showEmoji.value; showMorePanel.value = false }) { Text("表情") }
        // Send replaces More only when there is non-blank text outside voice mode.
        if (input.value.isNotBlank() && !voiceInputMode.value) {
            // Only names still present as "@name" in the text are sent. For example, with a map of
            // Tom to u1 and Ann to u2, and text "@Tom hi", the ids are [u1]. Input, quote and map
            // are cleared before the launch, so a second tap finds blank input and no send button.
            TextButton(onClick = {
                val text = input.value
                val quoted = quoteTarget.value
                val cloud = quoted?.let { LinLanQuoteHelper.embedQuoteCloudCustomData(it, LinLanQuoteHelper.senderName(it)) }.orEmpty()
                val atIds = mentionNameToUserId.value.filterKeys { "@$it" in text }.values.distinct()
                input.value = ""
                quoteTarget.value = null
                mentionNameToUserId.value = emptyMap()
                scope.launch { sendTextAndAppend(context, text, receiver, groupId, cloud, atIds, messages) }
            }) { Text("发送") }
        } else {
            TextButton(onClick = { showMorePanel.value = !showMorePanel.value; showEmoji.value = false }) { Text("更多") }
        }
    }
    if (showEmoji.value) {
        val items = LinLanEmojiCatalog.items
        // Eight columns, height capped, with each emoji in one cell.
        LazyVerticalGrid(GridCells.Fixed(8), Modifier.heightIn(max = 200.dp)) {
            items(
                count = items.size,
                key = emojiItemKey({ it.tag }, items),
                span = emojiItemSpan({ _, _ -> androidx.compose.foundation.lazy.grid.GridItemSpan(1) }, items),
                contentType = emojiItemContentType({ "emoji" }, items),
                itemContent = emojiGridItemContent(items, input),
            )
        }
    }
    // The five attachment actions; images, video and files go through their album or file actions
    // first.
    if (showMorePanel.value) {
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            TextButton(onClick = onPickImages) { Text("图片") }
            TextButton(onClick = onPickVideo) { Text("视频") }
            TextButton(onClick = onPickFile) { Text("文件") }
            TextButton(onClick = onPickContactCard) { Text("名片") }
            TextButton(onClick = onPickRun) { Text("运动") }
        }
    }
}

/** A full-screen image or a playing video over the chat, closed by its button or back. */
@Composable
private fun ChatMediaPreviewLayer(preview: ChatMediaPreview, onDismiss: () -> Unit) {
    // While the preview is shown, back closes it instead of leaving the chat.
    androidx.activity.compose.BackHandler(onBack = onDismiss)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // An image loads from its model. A video gets its path set and starts playing once, when
        // the view is created.
        when (preview) {
            is ChatMediaPreview.Image -> AsyncImage(model = preview.model, contentDescription = "图片预览", modifier = Modifier.fillMaxSize())
            is ChatMediaPreview.Video -> AndroidView(
                factory = { VideoView(it).apply { setVideoPath(preview.pathOrUrl); start() } },
                modifier = Modifier.fillMaxSize(),
            )
        }
        Text(
            if (preview is ChatMediaPreview.Image) "图片预览" else "视频播放",
            Modifier.align(Alignment.TopCenter).padding(24.dp), color = Color.White,
        )
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) { Text("关闭", color = Color.White) }
    }
}

/** One message: avatar, sender (groups), quote, content by kind, upload progress or retry, read state. */
@Composable
internal fun MessageBubble(
    msg: V2TIMMessage,
    uploadProgress: Int?,
    title: String,
    isGroup: Boolean,
    isHighlighted: Boolean,
    multiSelect: Boolean,
    isSelected: Boolean,
    onSelectToggle: () -> Unit,
    onLongPress: () -> Unit,
    onResend: () -> Unit,
    onMediaClick: Pair<(String) -> Unit, (String) -> Unit>,
    onMediaDismiss: () -> Unit,
    onOpenFile: (String, String) -> Unit,
    onOpenFriendDetail: (String, String) -> Unit,
    onOpenGroupDetail: (String, String) -> Unit,
    onOpenMergerDetail: (V2TIMMessage) -> Unit,
    onAvatarClick: () -> Unit,
    onMentionClick: () -> Unit,
    onLoadHistory: (String) -> Unit,
    showReadReceipt: Boolean,
) {
    // State on this level is per bubble. Rows are keyed by message, so it follows its message when
    // older rows are inserted above.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val downloadProgress = remember { mutableStateOf<Int?>(null) }
    val downloaded = remember { mutableStateOf(false) }
    // A run card opened from this bubble shows its detail until it is closed.
    val runCard = remember { mutableStateOf<RunShare?>(null) }
    val self = msg.isSelf
    val name = LinLanImManager.displayNameOfMessage(msg)
    Row(
        Modifier.fillMaxWidth().background(if (isHighlighted) Color(0xFFFFF3C4) else Color.Transparent).padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = if (self) Arrangement.End else Arrangement.Start,
    ) {
        // In multi-select each row gets a tick mark that toggles its selection.
        if (multiSelect) Text(if (isSelected) "☑" else "☐", Modifier.clickable(onClick = onSelectToggle).padding(8.dp))
        // Only other people's messages show the avatar on the left: a tap opens their profile and
        // a long press mentions them.
        if (!self) Box(Modifier.combinedClickable(onClick = onAvatarClick, onLongClick = onMentionClick)) { LinLanAvatar(msg.faceUrl, name, 36.dp) }
        Column(Modifier.padding(horizontal = 8.dp).widthIn(max = 240.dp), horizontalAlignment = if (self) Alignment.End else Alignment.Start) {
            if (isGroup && !self) Text(name, fontSize = 12.sp, color = LinLanInkSecondary)
            // Own messages use a different bubble colour from other people's. A long press opens
            // the message menu.
            Column(
                Modifier.background(if (self) Color(0xFFC9F0DD) else Color.White, RoundedCornerShape(8.dp))
                    .combinedClickable(onLongClick = onLongPress) {
                        // In multi-select a tap only toggles selection and does not open media.
                        if (multiSelect) return@combinedClickable onSelectToggle()
                        scope.launch {
                            // Media taps resolve or download the content first, reporting progress
                            // into this bubble's state before opening.
                            when (msg.elemType) {
                                V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> resolveImageAndOpen(context, msg, onMediaClick.first, loading, downloadProgress, downloaded)
                                V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> resolveVideoAndOpen(context, msg, onMediaClick.second, loading, downloadProgress, downloaded)
                                V2TIMMessage.V2TIM_ELEM_TYPE_FILE -> openMessageFile(context, msg, onMediaClick.first, onOpenFile, loading, downloadProgress, downloaded)
                                V2TIMMessage.V2TIM_ELEM_TYPE_SOUND -> playSoundMessage(context, msg, msg.msgID.orEmpty(), loading, downloadProgress, downloaded)
                                V2TIMMessage.V2TIM_ELEM_TYPE_MERGER -> onOpenMergerDetail(msg)
                                // A personal card opens the person, a group card the group.
                                V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM -> LinLanImManager.contactCardOf(msg)?.let { onOpenFriendDetail(it.first, it.second) }
                                    ?: LinLanImManager.groupCardOf(msg)?.let { onOpenGroupDetail(it.first, it.second) }
                            }
                        }
                    }
                    .padding(10.dp),
            ) {
                // A tap on the quote pages back to the quoted message and highlights it.
                LinLanQuoteHelper.resolveQuote(msg)?.let { quote ->
                    Text(
                        LinLanEmojiCatalog.previewText(quote.displayLine),
                        Modifier.background(Color(0x14000000), RoundedCornerShape(4.dp)).clickable { onLoadHistory(quote.quotedMsgId) }.padding(6.dp),
                        fontSize = 12.sp, color = LinLanInkSecondary, maxLines = 2,
                    )
                }
                when (msg.elemType) {
                    V2TIMMessage.V2TIM_ELEM_TYPE_TEXT -> Text(LinLanEmojiCatalog.previewText(msg.textElem?.text.orEmpty()))
                    V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> {
                        // The local file path is used only for own messages; others show the first
                        // URL from the server's image list.
                        AsyncImage(model = msg.imageElem?.path?.takeIf { self } ?: msg.imageElem?.imageList?.firstOrNull()?.url, contentDescription = null, modifier = Modifier.size(120.dp))
                        Text("[图片]")
                    }
                    V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> {
                        // Poster state is keyed by message id and filled once by the effect; a
                        // failure leaves no poster.
                        val poster = remember(msg.msgID) { mutableStateOf<String?>(null) }
                        LaunchedEffect(msg.msgID) { poster.value = runCatching { LinLanImManager.resolveVideoSnapshot(context, msg) }.getOrNull() }
                        AsyncImage(model = poster.value, contentDescription = null, modifier = Modifier.size(120.dp))
                        Text("[视频] ${msg.videoElem?.duration ?: 0}秒")
                    }
                    V2TIMMessage.V2TIM_ELEM_TYPE_SOUND -> Text("[语音] ${msg.soundElem?.duration ?: 0}\"")
                    // A merged-record card falls back to a default title when the title is blank.
                    V2TIMMessage.V2TIM_ELEM_TYPE_MERGER -> LinLanImManager.parseMergerCard(msg).let { MergerMessageCard(it.title.ifBlank { "聊天记录" }, it.abstracts) }
                    else -> RunShare.parse(msg.customElem?.data?.let { String(it) })?.let { RunShareCard(it) { runCard.value = it } }
                        ?: Text(LinLanImManager.messagePreview(msg))
                }
                // Shown inside the bubble while a run card is open.
                runCard.value?.let { RunShareDetail(it) { runCard.value = null } }
                // Null progress counts as 100 when deciding to show the line, but is printed as 0.
                // Progress 40 shows "40%", and loading with no progress yet shows "0%".
                if (loading.value || (downloadProgress.value ?: 100) < 100) Text("下载中 ${downloadProgress.value ?: 0}%", fontSize = 11.sp)
            }
            when {
                // A -1 upload entry or the SDK's send-failed status offers a retry; an upload
                // still in progress shows its percent instead.
                uploadProgress == -1 || msg.status == V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL ->
                    Text("发送失败，点击重试", Modifier.clickable(onClick = onResend), color = DangerRed, fontSize = 12.sp)
                uploadProgress != null -> Text("发送中 $uploadProgress%", fontSize = 11.sp, color = LinLanInkSecondary)
                // Read state is shown only on own messages in one-to-one chats.
                self && !isGroup -> Text(if (showReadReceipt) "已读" else "未读", fontSize = 11.sp, color = LinLanInkSecondary)
            }
        }
        if (self) LinLanAvatar(msg.faceUrl, name, 36.dp)
    }
}

/** A centred grey line (revoke and group tips). */
@Composable
internal fun ChatTipLine(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(8.dp), color = LinLanInkSecondary, fontSize = 12.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
}

// ---- the callbacks LinLanChatItem hands to each bubble ----

internal fun toggleMessageSelection(msgId: String, msg: V2TIMMessage, context: Context, isSelected: Boolean, selectedMsgIds: SnapshotStateList<String>): () -> Unit =
    ForwardSelectAction(msgId, msg, context, isSelected, selectedMsgIds)

/**
 * The long-press handler for each bubble.
 */
internal fun openMessageMenu(msg: V2TIMMessage, multiSelectMode: MutableState<Boolean>, menuMsg: MutableState<V2TIMMessage?>): () -> Unit =
    MenuMessageSelectAction(msg, multiSelectMode, menuMsg)

/**
 * Retries a failed send, using the same progress map and message list as the first attempt.
 */
internal fun resendMessage(
    msg: V2TIMMessage, mediaSendProgress: SnapshotStateMap<Int, Int>, scope: CoroutineScope, messages: SnapshotStateList<V2TIMMessage>, context: Context,
): () -> Unit = RetrySendAction(msg, mediaSendProgress, scope, messages, context)

/** Opens an image (first) or a video (second) in the preview layer. */
internal fun mediaTapHandler(mediaPreview: MutableState<ChatMediaPreview?>): Pair<(String) -> Unit, (String) -> Unit> =
    ImagePreviewCallback(mediaPreview) to VideoPreviewCallback(mediaPreview)

/**
 * Clearing the preview state removes the layer.
 */
internal fun mediaDismissHandler(mediaPreview: MutableState<ChatMediaPreview?>): () -> Unit = { mediaPreview.value = null }

internal fun fileActionHandler(context: Context): (String, String) -> Unit = FileOpenCallback(context)

internal fun openFriendDetailHandler(cb: (String, String) -> Unit): (String, String) -> Unit = FriendDetailCallback(cb)

internal fun openGroupDetailHandler(cb: (String, String) -> Unit): (String, String) -> Unit = GroupDetailCallback(cb)

internal fun openMergerDetailHandler(cb: (V2TIMMessage) -> Unit): (V2TIMMessage) -> Unit = MergerDetailCallback(cb)

/**
 * Takes the role map and the member-profile switch as well as the message.
 */
internal fun avatarClickHandler(
    msg: V2TIMMessage, peerId: String, isGroup: Boolean, onOpenFriendDetail: (String, String) -> Unit, decodedTitle: String?,
    scope: CoroutineScope, multiSelectMode: MutableState<Boolean>, context: Context, groupMemberRoleMap: MutableState<Map<String, Int>>,
    groupProfileAccess: MutableState<Boolean>,
): () -> Unit = MemberProfileClick(msg, peerId, isGroup, onOpenFriendDetail, decodedTitle, scope, multiSelectMode, context, groupMemberRoleMap, groupProfileAccess)

/**
 * Receives the composer's state holders (input, mention map, panels, focus and keyboard) along
 * with the message and the group-send flag.
 */
internal fun mentionClickHandler(
    isGroup: Boolean, msg: V2TIMMessage, scope: CoroutineScope, multiSelectMode: MutableState<Boolean>, groupSendBlocked: MutableState<Boolean>,
    input: MutableState<String>, mentionNameToUserId: MutableState<Map<String, String>>, mentionPickerDismissed: MutableState<Boolean>,
    voiceInputMode: MutableState<Boolean>, showEmoji: MutableState<Boolean>, inputFocus: FocusRequester,
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
): () -> Unit = MentionSenderClick(isGroup, msg, scope, multiSelectMode, groupSendBlocked, input, mentionNameToUserId, mentionPickerDismissed, voiceInputMode, showEmoji, inputFocus, keyboardController)

/** Locates a quoted message, paging history back until it is loaded. */
internal fun historyLoadHandler(
    scope: CoroutineScope, messages: SnapshotStateList<V2TIMMessage>, historyPageSize: Int, decodedConversationId: String, isGroup: Boolean,
    context: Context, listState: LazyListState, suppressBottomScroll: MutableState<Boolean>, highlightedMsgId: MutableState<String?>,
): (String) -> Unit = { msgId ->
    locateMessageById(msgId, scope, messages, historyPageSize, decodedConversationId, isGroup, context, listState, suppressBottomScroll, highlightedMsgId)
}

/**
 * Closes the message menu.
 */
internal fun dismissMenuHandler(menuMsg: MutableState<V2TIMMessage?>): () -> Unit = CloseMenuAction(menuMsg)

internal fun messageMenuContent(
    context: Context, msg: V2TIMMessage, canRevoke: Boolean, scope: CoroutineScope, decodedConversationId: String, isGroup: Boolean,
    canPinMessage: Boolean, groupId: String, pins: List<PinnedMessage>, cloudPins: MutableState<List<PinnedMessage>>,
    pinStore: com.altevio.gcloud.tim.push.appdev.data.local.LinLanPinnedMessageStore, canShowForwardActions: Boolean,
    onForward: (List<V2TIMMessage>, Boolean, String) -> Unit, msgId: String, menuMsg: MutableState<V2TIMMessage?>,
    quoteTarget: MutableState<V2TIMMessage?>, messages: SnapshotStateList<V2TIMMessage>, selectedMsgIds: SnapshotStateList<String>,
    multiSelectMode: MutableState<Boolean>, showEmoji: MutableState<Boolean>, showMorePanel: MutableState<Boolean>,
): @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit {
    // Built once per call from the menu's inputs.
    val content = LinLanMenuContent(
        context, msg, canRevoke, scope, decodedConversationId, isGroup, canPinMessage, groupId, pins, cloudPins, pinStore,
        canShowForwardActions, onForward, msgId, menuMsg, quoteTarget, messages, selectedMsgIds, multiSelectMode, showEmoji, showMorePanel,
    )
    // Adapts the built content into a ColumnScope lambda for the menu.
    return { with(content) { invoke() } }
}

/**
 * The label is computed from pins when it is composed.
 */
internal fun pinMessageLabel(pins: List<PinnedMessage>, msg: V2TIMMessage): @Composable () -> Unit = { PinLabelText(pins, msg)() }

/**
 * Given both the local store and cloudPins, plus the isGroup flag.
 */
internal fun pinMessageAction(
    msg: V2TIMMessage, context: Context, isGroup: Boolean, groupId: String, scope: CoroutineScope, pins: List<PinnedMessage>,
    pinStore: com.altevio.gcloud.tim.push.appdev.data.local.LinLanPinnedMessageStore, decodedConversationId: String,
    cloudPins: MutableState<List<PinnedMessage>>, menuMsg: MutableState<V2TIMMessage?>,
): () -> Unit = PinToggleAction(msg, context, isGroup, groupId, scope, pins, pinStore, decodedConversationId, cloudPins, menuMsg)

// ---- rules the screen applies ----

/** Picks a member from the @ picker: the "@" typed last becomes "@name ", and the name maps to the member. */
internal fun applyMentionSelection(
    input: MutableState<String>,
    mentionNameToUserId: MutableState<Map<String, String>>,
    mentionPickerDismissed: MutableState<Boolean>,
    member: MentionMember,
) {
    // Example: "hi @" with member Tom becomes "hi @Tom ". Only a single trailing "@" is removed,
    // and the trailing space ends the name so typing continues after it.
    input.value = input.value.removeSuffix("@") + "@" + member.displayName + " "
    // The map only grows until a send clears it. Two members with the same display name map to the
    // one picked last.
    mentionNameToUserId.value = mentionNameToUserId.value + (member.displayName to member.userId)
    // Closes the picker until another "@" is typed at the end.
    mentionPickerDismissed.value = true
}

/**
 * In a group, whether the signed-in member may speak now: a muted member, or every member but the
 * managers while the whole group is muted, gets the composer replaced by a hint, and the panels,
 * multi-select and a pending quote are closed.
 */
internal suspend fun applyGroupSendPermission(
    isGroup: Boolean, peerId: String, selectedMsgIds: SnapshotStateList<String>, groupSendBlocked: MutableState<Boolean>,
    groupSendBlockedHint: MutableState<String>, multiSelectMode: MutableState<Boolean>, showEmoji: MutableState<Boolean>,
    showMorePanel: MutableState<Boolean>, voiceInputMode: MutableState<Boolean>, quoteTarget: MutableState<V2TIMMessage?>,
) {
    // Only groups are checked. A failed check counts as not blocked, and a one-to-one chat is
    // never blocked.
    val hint = if (isGroup) runCatching { LinLanImManager.groupSendBlockReason(peerId) }.getOrNull() else null
    groupSendBlocked.value = hint != null
    groupSendBlockedHint.value = hint.orEmpty()
    // Becoming blocked closes everything that could start a send, so nothing stays half-composed
    // behind the hint.
    if (hint != null) {
        selectedMsgIds.clear()
        multiSelectMode.value = false
        showEmoji.value = false
        showMorePanel.value = false
        voiceInputMode.value = false
        quoteTarget.value = null
    }
}

/**
 * One-to-one receipts (c2c true) from the peer move the read-through time; group receipts mark
 * the messages someone has read.
 */
internal fun applyReadReceipts(
    isGroup: Boolean,
    peerId: String,
    peerReadIDs: SnapshotStateList<String>,
    peerReadThrough: MutableLongState,
    receipts: List<V2TIMMessageReceipt>,
    c2c: Boolean,
) {
    // Only receipts from this peer that say the peer has read count.
    if (!isGroup && c2c) {
        // The read-through time never moves back. Example: current 100 with receipts at 90 and 120
        // gives 120, and a later receipt at 110 leaves it at 120.
        receipts.filter { it.userID == peerId && it.isPeerRead }.maxOfOrNull { it.timestamp }?.let {
            peerReadThrough.longValue = maxOf(peerReadThrough.longValue, it)
        }
    } else if (isGroup && !c2c) {
        // Adds each message id at most once, for receipts from this group that report at least one
        // reader.
        receipts.filter { it.groupID == peerId && it.readCount > 0 && it.msgID !in peerReadIDs }.forEach { peerReadIDs.add(it.msgID) }
    }
}

/** A message of this chat was revoked: its row turns into the revoke tip (or goes when it must stay hidden). */
internal suspend fun applyRevokedMessage(messages: SnapshotStateList<V2TIMMessage>, decodedConversationId: String, isGroup: Boolean, msgId: String) {
    // A revoke for a message not shown here is ignored.
    val i = messages.indexOfFirst { it.msgID == msgId }
    if (i < 0) return
    // Fetches the revoked form and keeps it only if it belongs to this conversation.
    val revoked = runCatching { LinLanImManager.findMessages(listOf(msgId)) }.getOrDefault(emptyList())
        .firstOrNull { LinLanImManager.belongsToConversation(it, decodedConversationId, isGroup) }
    // Looked up again because the list can change while the fetch suspends; the earlier index may
    // now point at another row.
    val at = messages.indexOfFirst { it.msgID == msgId }
    if (at < 0) return
    // No revoked copy, or one that must stay hidden, removes the row; otherwise the row is
    // replaced by the revoked message.
    if (revoked == null || LinLanImManager.shouldSilentlyHideRevokedMessage(revoked)) messages.removeAt(at) else messages[at] = revoked
}

internal suspend fun reloadGroupPins(isGroup: Boolean, groupId: String, cloudPins: MutableState<List<PinnedMessage>>) {
    // One-to-one chats keep pins locally, so there is nothing to fetch here.
    if (!isGroup || groupId.isBlank()) return
    // A failed fetch keeps the pins already shown.
    runCatching { LinLanImManager.fetchGroupPinnedMessages(groupId) }.onSuccess { cloudPins.value = it }
}

/**
 * Loads the page before the oldest message shown, keeping the rows in view where they were. A
 * short page means the conversation's first message is loaded: paging stops there.
 */
internal suspend fun loadOlderHistory(
    messages: SnapshotStateList<V2TIMMessage>,
    listState: LazyListState,
    decodedConversationId: String,
    historyPageSize: Int,
    historyLoading: MutableState<Boolean>,
    historyEndReached: MutableState<Boolean>,
    suppressBottomScroll: MutableState<Boolean>,
): Int {
    // Returns 0 without a request while a load runs or once the start is reached; callers read 0
    // as "stop paging".
    if (historyLoading.value || historyEndReached.value) return 0
    historyLoading.value = true
    try {
        // The anchor is the oldest shown message with a positive seq. With no such message the
        // anchor is null.
        val older = LinLanImManager.fetchHistory(decodedConversationId, historyPageSize, messages.firstOrNull { it.seq > 0 })
        // A short page, including an empty one, marks the start of the conversation as reached.
        if (older.size < historyPageSize) historyEndReached.value = true
        if (older.isNotEmpty()) {
            // Set before the insert, so the message-count effect skips its bottom scroll for this
            // change.
            suppressBottomScroll.value = true
            // Example: 20 older messages with the end not reached gives a scroll to index 20,
            // which is the row that was on top before. With the header now shown, the target is
            // 21.
            messages.addAll(0, older)
            // The rows in view stay where they were (below the "no more" line once it shows).
            listState.scrollToItem(older.size + if (historyEndReached.value) 1 else 0)
        }
        return older.size
    } catch (e: Exception) {
        // Any failure ends paging for this call without marking the end, so a later arrival at the
        // top can try again.
        return 0
    } finally {
        // Cleared on every path, including a failure.
        historyLoading.value = false
    }
}

/** Scrolls to a message (loading older pages until it is there) and highlights it for a moment. */
internal fun locateMessage(
    scope: CoroutineScope, messages: SnapshotStateList<V2TIMMessage>, historyPageSize: Int, decodedConversationId: String,
    isGroup: Boolean, context: Context, listState: LazyListState, suppressBottomScroll: MutableState<Boolean>,
    highlightedMsgId: MutableState<String?>, msgId: String,
) {
    // Uses its own loading and end flags, so this loop is not blocked by the screen's paging flags
    // and does not set the screen's end flag.
    scope.launch {
        val loading = mutableStateOf(false)
        val end = mutableStateOf(false)
        // Pages back until the message appears or a page adds nothing. Each page also shifts the
        // list, since loadOlderHistory scrolls to keep rows in place.
        while (messages.none { it.msgID == msgId } &&
            loadOlderHistory(messages, listState, decodedConversationId, historyPageSize, loading, end, suppressBottomScroll) > 0
        ) Unit
        val index = messages.indexOfFirst { it.msgID == msgId }
        // Still missing after paging stops means it is older than anything that can be loaded, or
        // was never in this chat.
        if (index < 0) {
            Toast.makeText(context, "未找到该消息", Toast.LENGTH_SHORT).show()
            return@launch
        }
        suppressBottomScroll.value = true
        // The "no more" row shows only once the screen itself paged to the start, so index is
        // the target or the row just above it: either way it is in view.
        listState.scrollToItem(index)
        highlightedMsgId.value = msgId
        // The highlight lasts two seconds. It is cleared only if it still points at this message,
        // so a newer locate is not cut short.
        delay(2_000)
        if (highlightedMsgId.value == msgId) highlightedMsgId.value = null
    }
}

// ---- sending media ----

/**
 * Stops the recording: a long enough one is sent as a voice message with an optimistic bubble,
 * a cancelled one is thrown away.
 */
internal fun finishVoice(
    voiceRecorder: LinLanVoiceRecorder, context: Context, scope: CoroutineScope, voiceRecording: MutableState<Boolean>,
    voiceCancelMode: MutableState<Boolean>, voiceLevel: MutableFloatState, receiver: String, groupId: String,
    messages: SnapshotStateList<V2TIMMessage>, mediaSendProgress: SnapshotStateMap<Int, Int>, shouldSend: Boolean,
) {
    // The recording UI is reset first, whether the recording is sent or not.
    voiceRecording.value = false
    voiceCancelMode.value = false
    voiceLevel.floatValue = 0.2f
    // A cancelled press discards the recording without sending.
    if (!shouldSend) {
        voiceRecorder.stopAndDiscard()
        return
    }
    // A stop that throws shows a toast and sends nothing.
    val result = runCatching { voiceRecorder.stop() }.getOrElse {
        Toast.makeText(context, it.message ?: "录音失败", Toast.LENGTH_SHORT).show()
        return
    }
    scope.launch {
        // Set by the creation callback and then used by the progress, success and failure steps to
        // find the optimistic bubble.
        var pending: V2TIMMessage? = null
        runCatching {
            // The first callback receives the created message and shows it at once; the second
            // reports upload progress for it.
            LinLanImManager.sendSoundMessage(result.path, result.durationSec, receiver, groupId, {
                pending = it
                addOptimisticMedia(messages, mediaSendProgress, it)
            }, { updateOptimisticMedia(mediaSendProgress, pending, it) })
        }.onSuccess { finishOptimisticMedia(messages, mediaSendProgress, pending, it) }
            .onFailure {
                // Marks the bubble -1 so it shows the retry line; a send that fails before
                // creation leaves pending null and changes no bubble.
                failOptimisticMedia(mediaSendProgress, pending)
                Toast.makeText(context, it.message ?: "发送语音失败", Toast.LENGTH_SHORT).show()
            }
    }
}

/**
 * Copies a picked URI into the cache under the given prefix.
 */
internal fun copyUriToCache(context: Context, uri: Uri, prefix: String): String? = LinLanUriCache.copyToCache(context, uri, prefix)

/** The video's first frame saved as a JPEG poster, and its length in seconds (at least 1). */
internal fun createVideoSnapshot(context: Context, path: String): Pair<String, Int>? {
    // Opened on the given path and released in finally, even when no frame comes back.
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(path)
        // No first frame means no snapshot at all.
        val frame = retriever.getFrameAtTime(0) ?: return null
        // A missing or unreadable duration counts as 0 ms.
        val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        // Saved under cacheDir/chat_media with a name taken from the current time; the folder is
        // created if missing.
        val poster = File(File(context.cacheDir, "chat_media").apply { mkdirs() }, "poster_${System.currentTimeMillis()}.jpg")
        poster.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        // Whole seconds, rounded down, and at least 1: 1500 ms gives 1 and 400 ms gives 1 instead
        // of 0.
        poster.absolutePath to (durationMs / 1000).toInt().coerceAtLeast(1)
    } catch (e: Exception) {
        null
    } finally {
        runCatching { retriever.release() }
    }
}

/** The created message shows at once with 0% while it uploads (keyed by its identity). */
internal fun addOptimisticMedia(messages: SnapshotStateList<V2TIMMessage>, mediaSendProgress: SnapshotStateMap<Int, Int>, msg: V2TIMMessage) {
    // Keyed by the same identity hash the message list uses for rows without msgID, so the bubble
    // finds its progress.
    mediaSendProgress[System.identityHashCode(msg)] = 0
    messages.add(msg)
}

/**
 * Does nothing until the creation callback has set pending.
 */
internal fun updateOptimisticMedia(mediaSendProgress: SnapshotStateMap<Int, Int>, pending: V2TIMMessage?, progress: Int) {
    pending ?: return
    // The update is applied to the entry under the pending message's identity key.
    MediaSendProgressUpdater(mediaSendProgress, System.identityHashCode(pending))(progress)
}

/** The sent message takes the optimistic one's place. */
internal fun finishOptimisticMedia(
    messages: SnapshotStateList<V2TIMMessage>, mediaSendProgress: SnapshotStateMap<Int, Int>, pending: V2TIMMessage?, sent: V2TIMMessage,
) {
    // Found by reference, not by id. If pending is missing or no longer listed, the sent message
    // is appended instead.
    val i = if (pending == null) -1 else messages.indexOfFirst { it === pending }
    // The progress entry is removed either way, so the sent bubble shows no upload line.
    pending?.let { mediaSendProgress.remove(System.identityHashCode(it)) }
    if (i >= 0) messages[i] = sent else messages.add(sent)
}

/** -1 marks the optimistic message failed; tapping it retries. */
internal fun failOptimisticMedia(mediaSendProgress: SnapshotStateMap<Int, Int>, pending: V2TIMMessage?) {
    pending ?: return
    // -1 is the failure marker that MessageBubble reads to offer a retry.
    mediaSendProgress[System.identityHashCode(pending)] = -1
}

/**
 * Puts plain text on the system clipboard.
 */
internal fun Context.copyText(text: String) {
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("message", text))
}

/**
 * Web URLs open directly. Anything else is treated as a local file and shared through a content
 * URI. Every failure, including a missing handler, ends in a toast.
 */
internal fun openPathWithChooser(context: Context, pathOrUrl: String, fileName: String) {
    // Both the web and file branches run inside runCatching, so a failure in either ends in the
    // toast.
    runCatching {
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pathOrUrl)))
            return@runCatching
        }
        // Any path that is not http or https is read as a local file path.
        val file = File(pathOrUrl)
        // The authority must match the provider declared for this package. A file outside its
        // configured paths throws and lands in onFailure.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // The type is picked from the file name in lowercase, so "Report.PDF" gives
        // application/pdf; any name not listed gets the catch-all type.
        val mime = when {
            LinLanImManager.isImageFileName(fileName) -> "image/*"
            fileName.lowercase().endsWith(".mp4") || fileName.lowercase().endsWith(".mov") -> "video/*"
            fileName.lowercase().endsWith(".pdf") -> "application/pdf"
            else -> "*/*"
        }
        // The intent carries the content URI and the chosen type.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            // Without this grant the receiving app cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // A chooser is used so the user picks the viewer each time.
        context.startActivity(Intent.createChooser(intent, "打开文件"))
    }.onFailure { e ->
        Toast.makeText(context, e.message ?: "无法打开文件", Toast.LENGTH_SHORT).show()
    }
}
