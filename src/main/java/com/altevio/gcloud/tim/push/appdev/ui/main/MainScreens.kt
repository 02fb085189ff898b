/*
 * Builds the signed-in home screen: a four-tab scaffold whose conversation, contact, unread and
 * profile state lives in LinLanMainScreen and is filled by the reload helpers further down. Those
 * helpers run at start, whenever the IM manager's change flows emit, and on each lifecycle resume.
 * They replace the snapshot lists only after a successful fetch, so a failure leaves the old data
 * on screen. The conversation reload pages through the IM service until it is done and sorts the
 * result before publishing it. Rows, the long-press menu, the delete confirmation and small
 * formatting helpers for unread counts and times complete the screen.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)

package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import android.os.Build
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.DirectionsRun
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.core.LinLanAppConstants
import com.altevio.gcloud.tim.push.appdev.data.model.ChatProfile
import com.altevio.gcloud.tim.push.appdev.data.network.LinLanApiClient
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.im.PinnedDescendingComparator
import com.altevio.gcloud.tim.push.appdev.im.ThenByDescendingComparator
import com.altevio.gcloud.tim.push.appdev.ui.common.LinLanAvatar
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMFriendInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal val QqBlue = Color(0xFF12B7F5)

/** How many conversations one page of the list asks the IM service for. */
private const val CONVERSATION_PAGE_SIZE = 100

/**
 * 首页：会话、通讯录、我、运动 四个标签页。会话与通讯录随 IM 的变化重新加载，回到前台时也会刷新。
 */
@Composable
fun LinLanMainScreen(
    onRealnameClick: () -> Unit,
    onDevicesClick: () -> Unit,
    onDeviceProtectionClick: () -> Unit,
    onHelpClick: () -> Unit,
    onAntiFraudClick: () -> Unit,
    onChatClick: (String, String, Boolean) -> Unit,
    onAddFriendClick: () -> Unit,
    onCreateGroupClick: () -> Unit,
    onFriendClick: (String, String) -> Unit,
    onFriendRequestsClick: () -> Unit,
    onBlacklistClick: () -> Unit,
    onJoinedGroupsClick: () -> Unit,
    onEditProfileClick: () -> Unit,
    onSecurityPrivacyClick: () -> Unit,
    onMessageNotifyClick: () -> Unit,
    onTeenModeClick: () -> Unit,
    onLegalClick: (String, String) -> Unit,
    onLoggedOut: () -> Unit,
    onRunRecordsClick: () -> Unit,
    onRunPlanClick: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the same client is reused for every recomposition of this
    // screen.
    val api = remember { LinLanAppContainer.apiClient() }
    // Saved, so coming back from a screen opened here shows the same tab.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Snapshot lists, so clearing and refilling them in the reload helpers recomposes the tabs
    // that read them.
    val conversations = remember { mutableStateListOf<V2TIMConversation>() }
    // Stays null until the first successful profile fetch; conversationTabReload only asks for the
    // profile while it is null.
    val profile = remember { mutableStateOf<ChatProfile?>(null) }
    val friends = remember { mutableStateListOf<V2TIMFriendInfo>() }
    // Number of incoming friend applications, shown as a badge on the contacts tab and on the
    // new-friends row.
    val applyCount = remember { mutableIntStateOf(0) }
    val totalUnread = remember { mutableLongStateOf(0L) }
    // A non-null value opens the delete confirmation below; every button of that dialog sets it
    // back to null.
    val deleteTarget = remember { mutableStateOf<V2TIMConversation?>(null) }

    // Keyed on Unit, so it starts once per entry into composition: one load, then a reload of the
    // list and the unread total for each change the IM manager reports.
    LaunchedEffect(Unit) {
        reloadConversationTab(scope, conversations, api, profile)
        refreshUnreadOnStart(scope, totalUnread)
        // collectLatest cancels a reload still running when a newer change arrives, and it only
        // returns when the flow completes, so nothing placed after it in this block would run
        // until then; the friends collector runs in its own LaunchedEffect.
        LinLanImManager.conversationsChanged.collectLatest {
            reloadConversationTab(scope, conversations, api, profile)
            refreshUnread(scope, totalUnread)
        }
    }
    LaunchedEffect(Unit) {
        // No initial load here: the ON_RESUME observer below performs the first contact load.
        LinLanImManager.friendsChanged.collectLatest {
            reloadContactTab(scope, friends, applyCount)
        }
    }
    // Each resume (the first one included) reloads the contacts and the unread total.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new lifecycle owner gets the observer registered again and the old
    // registration released.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // reloadContactTab suspends, so it needs its own coroutine; refreshUnread launches
                // one itself.
                scope.launch { reloadContactTab(scope, friends, applyCount) }
                refreshUnread(scope, totalUnread)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned object is what DisposableEffect calls when the key changes or the screen
        // leaves composition.
        ContactTabObserverDisposable(lifecycleOwner, observer)
    }

    // onResolved does nothing here, so resolving the notice changes nothing else on this screen.
    HuaweiHomeAntiFraudNotice(onResolved = {})

    Scaffold(
        topBar = {
            TopAppBar(
                title = { LinLanTopBarTitle(listOf("消息", "通讯录", "我", "运动")[tab]) },
            )
        },
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = tab == 0,
                    onClick = { tab = 0 },
                    icon = {
                        BadgedBox(badge = {
                            if (totalUnread.longValue > 0) Badge { Text(unreadText(totalUnread.longValue)) }
                        }) { Icon(Icons.Filled.Chat, contentDescription = null) }
                    },
                    label = { Text("消息") },
                )
                NavigationBarItem(
                    selected = tab == 1,
                    onClick = { tab = 1 },
                    icon = {
                        BadgedBox(badge = {
                            if (applyCount.intValue > 0) Badge { Text("${applyCount.intValue}") }
                        }) { Icon(Icons.Filled.Contacts, contentDescription = null) }
                    },
                    label = { Text("通讯录") },
                )
                // The run tab uses index 3 yet sits before the Me tab (index 2) in the bar,
                // matching the title list and the when below.
                NavigationBarItem(
                    selected = tab == 3,
                    onClick = { tab = 3 },
                    icon = { Icon(Icons.Outlined.DirectionsRun, contentDescription = null) },
                    label = { Text("运动") },
                )
                NavigationBarItem(
                    selected = tab == 2,
                    onClick = { tab = 2 },
                    icon = { Icon(Icons.Filled.Person, contentDescription = null) },
                    label = { Text("我") },
                )
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // else covers tab 2 and any other value, so an unexpected saved index still shows the
            // Me tab.
            when (tab) {
                0 -> ConversationTab(conversations, onChatClick, scope, context, deleteTarget)
                1 -> ContactTab(
                    friends, applyCount.intValue, onFriendRequestsClick, onAddFriendClick, onCreateGroupClick,
                    onFriendClick, onChatClick,
                )
                3 -> LinLanRunScreen(onOpenChat = onChatClick, onOpenRecords = onRunRecordsClick, onOpenPlan = onRunPlanClick)
                else -> MeTab(
                    profile.value, scope, onRealnameClick, onDevicesClick, onDeviceProtectionClick, onHelpClick,
                    onAntiFraudClick, onBlacklistClick, onJoinedGroupsClick, onEditProfileClick, onSecurityPrivacyClick, onMessageNotifyClick,
                    onTeenModeClick, onLegalClick, onLoggedOut,
                )
            }
        }
    }

    // Asked before a conversation is deleted; the row's menu only names the target.
    deleteTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = ComposableSingletonsMainScreens.deleteConversationTitle,
            text = { Text("删除后，该会话的聊天记录将一并清除。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteTarget.value = null
                        scope.launch { deleteConversationWithToast(target.conversationID, context) }
                    },
                    content = ComposableSingletonsMainScreens.confirmDeleteLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget.value = null }, content = ComposableSingletonsMainScreens.cancelDeleteLabel)
            },
        )
    }
}

@Composable
private fun ConversationTab(
    conversations: SnapshotStateList<V2TIMConversation>,
    onChatClick: (String, String, Boolean) -> Unit,
    scope: CoroutineScope,
    context: Context,
    deleteTarget: MutableState<V2TIMConversation?>,
) {
    // An empty list shows only the placeholder; the LazyColumn is not composed at all.
    if (conversations.isEmpty()) {
        Text("暂无会话", modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.outline)
        return
    }
    // Rebuilt only when one of these keys changes; deleteTarget is left out of the keys because it
    // is the same remembered state object on every recomposition.
    val itemContent = remember(conversations, onChatClick, scope, context) {
        ConversationItemContent(conversations, onChatClick, scope, context, deleteTarget)
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // The key is built from each conversation's ID, so a row's own state follows its
        // conversation when a reload reorders the list.
        items(
            count = conversations.size,
            key = ConversationItemKey({ it.conversationID }, conversations),
            contentType = ConversationItemContentType(ConversationNullContentType, conversations),
        ) { index -> itemContent(this, index) }
    }
}

@Composable
private fun ContactTab(
    friends: SnapshotStateList<V2TIMFriendInfo>,
    applyCount: Int,
    onFriendRequestsClick: () -> Unit,
    onAddFriendClick: () -> Unit,
    onCreateGroupClick: () -> Unit,
    onFriendClick: (String, String) -> Unit,
    onChatClick: (String, String, Boolean) -> Unit,
) {
    // Three fixed action rows always come first, then either the empty placeholder or one row per
    // friend.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            // The trailing badge appears only when applyCount is above zero.
            ListItem(
                modifier = Modifier.clickable(onClick = onFriendRequestsClick),
                headlineContent = ComposableSingletonsContactActionScreens.newFriendsTitle,
                trailingContent = { if (applyCount > 0) Badge { Text("$applyCount") } },
            )
        }
        item {
            ListItem(
                modifier = Modifier.clickable(onClick = onAddFriendClick),
                headlineContent = ComposableSingletonsContactActionScreens.addFriendTitle,
            )
        }
        item {
            ListItem(
                modifier = Modifier.clickable(onClick = onCreateGroupClick),
                headlineContent = ComposableSingletonsContactActionScreens.newGroupTitle,
            )
        }
        // Only the placeholder depends on the friend list; the action rows above stay in every
        // case.
        if (friends.isEmpty()) {
            item { Text("暂无好友", modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.outline) }
        }
        // Tap opens the chat, long press the friend's details.
        items(
            count = friends.size,
            key = ContactTabItemKey({ (it as V2TIMFriendInfo).userID }, friends),
            contentType = ContactTabItemContentType(ContactTabNullContentType, friends),
        ) { index ->
            ContactTabFriendItem(index, friends, onFriendClick, onChatClick)
        }
    }
}

@Composable
private fun MeTab(
    profile: ChatProfile?,
    scope: CoroutineScope,
    onRealnameClick: () -> Unit,
    onDevicesClick: () -> Unit,
    onDeviceProtectionClick: () -> Unit,
    onHelpClick: () -> Unit,
    onAntiFraudClick: () -> Unit,
    onBlacklist: () -> Unit,
    onJoinedGroups: () -> Unit,
    onEditProfile: () -> Unit,
    onSecurityPrivacy: () -> Unit,
    onMessageNotify: () -> Unit,
    onTeenMode: () -> Unit,
    onLegal: (String, String) -> Unit,
    onLoggedOut: () -> Unit,
) {
    // Falls back from a non-blank nickname to imUserId, and to an empty string while the profile
    // is null; a nickname of "  " with imUserId "u1" shows "u1".
    val name = profile?.nickname?.ifBlank { null } ?: profile?.imUserId.orEmpty()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onEditProfile).padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LinLanAvatar(profile?.avatarUrl, name, 64.dp)
            Column(Modifier.weight(1f).padding(start = 16.dp)) {
                Text(name, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                // The ID line appears only after the profile has loaded.
                if (profile != null) {
                    Text("ID：${profile.displaySignalId}", color = MaterialTheme.colorScheme.outline, fontSize = 13.sp)
                }
            }
        }
        HorizontalDivider()
        MeEntry(ComposableSingletonsMainScreens.profileEntryText, onEditProfile)
        MeEntry({ Text("实名认证") }, onRealnameClick)
        MeEntry({ Text("我的群聊") }, onJoinedGroups)
        MeEntry({ Text("黑名单") }, onBlacklist)
        HorizontalDivider()
        MeEntry({ Text("消息通知") }, onMessageNotify)
        MeEntry({ Text("安全与隐私") }, onSecurityPrivacy)
        MeEntry({ Text("登录设备") }, onDevicesClick)
        MeEntry({ Text("设备保护") }, onDeviceProtectionClick)
        MeEntry({ Text("青少年模式") }, onTeenMode)
        HorizontalDivider()
        MeEntry({ Text("防诈骗提醒") }, onAntiFraudClick)
        MeEntry({ Text("帮助与反馈") }, onHelpClick)
        // Each legal entry passes its display title and the matching constant URL to onLegal.
        MeEntry({ Text("用户协议") }) { onLegal("用户协议", LinLanAppConstants.USER_AGREEMENT_URL) }
        MeEntry({ Text("隐私政策") }) { onLegal("隐私政策", LinLanAppConstants.PRIVACY_POLICY_URL) }
        Spacer(Modifier.height(12.dp))
        // Logout runs in the screen's coroutine scope, and the button stays enabled while it runs.
        TextButton(
            onClick = { scope.launch { logoutAndNotify(onLoggedOut) } },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        ) { Text("退出登录", color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun MeEntry(title: @Composable () -> Unit, onClick: () -> Unit) {
    ListItem(modifier = Modifier.clickable(onClick = onClick), headlineContent = title)
}

/** One row of the conversation list: tap opens it, long press offers pin and delete. */
@Composable
internal fun ConversationRow(conv: V2TIMConversation, openChat: () -> Unit, pin: () -> Any, delete: () -> Unit) {
    // Plain remember, so the flag resets when the row leaves composition, for example after it
    // scrolls far out of view.
    var menu by remember { mutableStateOf(false) }
    // A null showName falls back to the raw conversation ID, which then also feeds the avatar and
    // the menu title.
    val name = conv.showName ?: conv.conversationID
    val last = conv.lastMessage
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (conv.isPinned) Color(0xFFF2F4F3) else Color.Transparent)
                .combinedClickable(onClick = openChat, onLongClick = { menu = true })
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LinLanAvatar(conv.faceUrl, name, 48.dp)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(name, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A conversation without a last message shows an empty preview and an empty time.
                Text(
                    last?.let { LinLanImManager.messagePreview(it) }.orEmpty(),
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.outline,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(last?.let { conversationTime(it.timestamp) }.orEmpty(), fontSize = 12.sp, color = MaterialTheme.colorScheme.outline)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With recvOpt 2 the row shows the notifications-off icon, and the unread
                    // badge turns grey instead of the error color.
                    if (conv.recvOpt == 2) {
                        Icon(Icons.Filled.NotificationsOff, contentDescription = "免打扰", tint = MaterialTheme.colorScheme.outline)
                    }
                    if (conv.unreadCount > 0) {
                        Badge(containerColor = if (conv.recvOpt == 2) Color(0xFFB0B0B0) else MaterialTheme.colorScheme.error) {
                            // unreadCount is widened to Long to share unreadText with the tab
                            // badge; 150 shows as "99+".
                            Text(unreadText(conv.unreadCount.toLong()))
                        }
                    }
                }
            }
        }
    }
    // The long-press menu is a small dialog: pin or unpin, delete.
    if (menu) {
        AlertDialog(
            onDismissRequest = { menu = false },
            title = { Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            text = {
                Column {
                    ListItem(
                        modifier = Modifier.clickable {
                            // The menu closes before the action runs, so it is gone even if the
                            // action opens another dialog.
                            menu = false
                            // The value pin returns is ignored.
                            pin()
                        },
                        leadingContent = ComposableSingletonsMainScreens.pinIcon,
                        headlineContent = { Text(if (conv.isPinned) "取消置顶" else "置顶") },
                    )
                    ListItem(
                        modifier = Modifier.clickable {
                            menu = false
                            delete()
                        },
                        leadingContent = ComposableSingletonsMainScreens.deleteIcon,
                        headlineContent = ComposableSingletonsMainScreens.deleteMenuText,
                    )
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { menu = false }, content = ComposableSingletonsMainScreens.cancelLabel)
            },
        )
    }
}

/**
 * Counts above 99 collapse: 100 gives "99+", 99 gives "99"; both callers only call it for counts
 * above zero.
 */
private fun unreadText(count: Long): String = if (count > 99) "99+" else "$count"

/** Today's messages show the time, older ones the date. */
private fun conversationTime(seconds: Long): String {
    // The IM timestamp is in seconds, while Date takes milliseconds.
    val time = Date(seconds * 1000)
    val day = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    // Both dates are formatted as yyyyMMdd in the default zone and compared as strings; a message
    // from yesterday at 23:50 gets the MM-dd form, one from today at 08:05 shows "08:05".
    val pattern = if (day.format(time) == day.format(Date())) "HH:mm" else "MM-dd"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(time)
}

/**
 * Loads the whole conversation list, page by page, pinned first and then newest first, and the
 * signed-in user's profile once. A failed load keeps what the list held.
 */
internal suspend fun conversationTabReload(
    scope: CoroutineScope,
    items: SnapshotStateList<V2TIMConversation>,
    api: LinLanApiClient,
    profile: MutableState<ChatProfile?>,
) {
    // Only fetched while no profile is held, and launched separately so paging does not wait for
    // it. A failed fetch is dropped, and the next reload tries again.
    if (profile.value == null) {
        scope.launch { runCatching { api.fetchProfile() }.onSuccess { profile.value = it } }
    }
    // One runCatching covers all pages: a failure on any page discards every page fetched so far
    // and leaves items untouched.
    runCatching {
        val all = mutableListOf<V2TIMConversation>()
        // Paging starts at 0 and follows each page's nextSeq, and the loop also stops on an empty
        // page even if it is not marked finished. With 230 conversations the calls return 100, 100
        // and 30 items, ending once the third reports finished or the next one comes back empty.
        var nextSeq = 0L
        do {
            val page = LinLanImManager.fetchConversationPage(nextSeq, CONVERSATION_PAGE_SIZE)
            all += page.conversations
            nextSeq = page.nextSeq
        } while (!page.isFinished && page.conversations.isNotEmpty())
        // sortedWith returns a new sorted list, which becomes the value passed to onSuccess.
        all.sortedWith(ThenByDescendingComparator(PinnedDescendingComparator()))
    }.onSuccess {
        // Replaced only on success, so a failed load never leaves a partly filled list.
        items.clear()
        items.addAll(it)
    }
}

/** Friends, and the number of friend requests waiting for an answer. */
internal suspend fun contactTabReload(
    scope: CoroutineScope,
    friends: SnapshotStateList<V2TIMFriendInfo>,
    applyCount: MutableIntState,
) {
    // The application count is fetched in its own coroutine, so the friend list does not wait for
    // it; a fetch that fails keeps its previous value.
    scope.launch {
        runCatching { LinLanImManager.fetchIncomingFriendApplications() }.onSuccess { applyCount.intValue = it.size }
    }
    runCatching { LinLanImManager.fetchFriendList() }.onSuccess {
        friends.clear()
        friends.addAll(it)
    }
}

internal fun refreshUnread(scope: CoroutineScope, totalUnread: MutableLongState) {
    // Launched rather than suspending, so callers return at once; when several refreshes overlap,
    // the one that finishes last sets the value.
    scope.launch { totalUnread.longValue = LinLanImManager.fetchTotalUnreadCount() }
}

/**
 * Either field matching HUAWEI in any case counts, so "huawei" or "Huawei" returns true.
 */
internal fun isHuaweiDevice(): Boolean =
    Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true) || Build.BRAND.equals("HUAWEI", ignoreCase = true)

@Composable
internal fun LinLanTopBarTitle(text: String) {
    Text(text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

internal object LinLanImStrings {
    fun sendMessageLabel(): String = "发消息"
}
