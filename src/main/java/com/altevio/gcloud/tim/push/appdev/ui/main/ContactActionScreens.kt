/*
 * Compose screens for social actions on the IM account: searching users to add as friends,
 * creating a group from selectable contacts, answering incoming friend applications, lifting
 * blacklist entries and listing joined groups. Each screen keeps its data in remembered state
 * lists filled from LinLanImManager or the API client, clearing each list before adding new items
 * so a reload replaces rather than appends. Loads start from LaunchedEffect on first composition
 * or from the remembered coroutine scope on a tap. Errors caught by runCatching are shown as a
 * text line, except a failed friend-list load on the add-friend screen, which leaves that list
 * empty. Screens leave through callbacks, and chats open with a c2c_ or group_ prefixed ID plus a
 * group flag.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.R
import com.altevio.gcloud.tim.push.appdev.data.model.SearchUserResult
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.ui.common.LinLanNavBackButton
import com.tencent.imsdk.v2.V2TIMFriendApplication
import com.tencent.imsdk.v2.V2TIMFriendInfo
import com.tencent.imsdk.v2.V2TIMGroupInfo
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Searches users and acts on each result. With onOpenFriendDetail supplied, both the row tap and
 * the trailing button open the detail view. Without it, the row opens a one-to-one chat and the
 * button either opens that chat for a friend or sends a friend application.
 */
@Composable
fun LinLanAddFriendScreen(
    onBack: () -> Unit,
    onOpenChat: (String, String, Boolean) -> Unit,
    onOpenFriendDetail: ((String, String) -> Unit)? = null,
) {
    var query by remember { mutableStateOf("") }
    // Holds the single status line: the not-found notice, a search error or the result of a friend
    // application. Null hides it.
    var message by remember { mutableStateOf<String?>(null) }
    // True while a search runs; it disables the search button and changes its label.
    var searching by remember { mutableStateOf(false) }
    val results = remember { mutableStateListOf<SearchUserResult>() }
    // IM user IDs of current friends, used only to choose each row's tip and button label.
    val friendIds = remember { mutableStateListOf<String>() }

    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val client = remember { LinLanAppContainer.apiClient() }
    // Loads the friend list once on first composition. A failure is ignored, so every result is
    // labelled as a non-friend.
    LaunchedEffect(Unit) {
        runCatching { LinLanImManager.fetchFriendList() }
            .onSuccess {
                friendIds.clear()
                friendIds.addAll(it.map { u -> u.userID })
            }
    }

    // Trims the query before searching, so "  alice " is sent as "alice". A blank query returns
    // without starting a request or touching the old results.
    fun doSearch() {
        val q = query.trim()
        if (q.isEmpty()) return
        scope.launch {
            // Set before the request so the button is disabled for the whole call. It is cleared
            // again after both success and failure, because runCatching keeps the failure from
            // escaping the coroutine.
            searching = true
            message = null
            runCatching { client.searchUsersPreferExact(q) }
                .onSuccess {
                    // Results are replaced, not merged, so an empty answer clears the earlier rows
                    // and shows the not-found notice.
                    results.clear()
                    results.addAll(it)
                    if (it.isEmpty()) message = "未找到用户"
                }
                .onFailure { message = it.message }
            searching = false
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { LinLanTopBarTitle("添加朋友") }, navigationIcon = { LinLanNavBackButton(onBack) }) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("搜索") },
                placeholder = { Text("手机号或昵称") },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            Button(onClick = { doSearch() }, modifier = Modifier.fillMaxWidth(), enabled = !searching) {
                Text(if (searching) "搜索中…" else "搜索")
            }
            message?.let {
                Text(it, modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.primary)
            }
            Spacer(Modifier.height(8.dp))
            LazyColumn(Modifier.weight(1f)) {
                // LazyColumn needs distinct keys, so the results must not repeat an imUserId; a
                // blank one is keyed by its position. The row itself works with uid, the user's IM
                // id.
                itemsIndexed(results, key = { index, user -> user.imUserId.ifBlank { "#$index" } }) { _, user ->
                    val uid = user.imUserId
                    // Each row shows the nickname, an avatar and a tip that says whether the user
                    // is already a friend.
                    ListItem(
                        modifier = Modifier.clickable {
                            // invoke returns Unit when the detail callback exists, so the elvis
                            // branch runs only when onOpenFriendDetail is null. In that case it
                            // opens a one-to-one chat whose ID is "c2c_" plus the user ID, with
                            // the group flag false.
                            onOpenFriendDetail?.invoke(uid, user.nickname)
                                ?: onOpenChat("c2c_$uid", user.nickname, false)
                        },
                        headlineContent = { Text(user.nickname) },
                        supportingContent = {
                            val tip = when {
                                uid in friendIds -> "已是朋友"
                                else -> "点击查看用户资料"
                            }
                            Text(tip)
                        },
                        leadingContent = {
                            com.altevio.gcloud.tim.push.appdev.ui.common.LinLanAvatar(user.avatarUrl, user.nickname, 48.dp)
                        },
                        trailingContent = {
                            TextButton(onClick = {
                                if (onOpenFriendDetail == null && uid in friendIds) {
                                    // The button reads as chat for a friend.
                                    onOpenChat("c2c_$uid", user.nickname, false)
                                } else if (onOpenFriendDetail == null) {
                                    // Sends the friend application with a fixed greeting. The
                                    // callback receives a Result: success shows the string
                                    // resource and failure shows the exception message. friendIds
                                    // is not reloaded, so the row keeps its add label afterwards.
                                    LinLanImManager.applyAddFriend(uid, hello = "Hello from LinLanAppDev") { r ->
                                        message = r.fold({ context.getString(R.string.linlan_apply_friend_success) }, { it.message })
                                    }
                                } else {
                                    // With a detail callback, the button does the same as the row
                                    // tap.
                                    onOpenFriendDetail(
                                        uid,
                                        user.nickname,
                                    )
                                }
                            }) { Text(if (uid in friendIds) LinLanImStrings.sendMessageLabel() else context.getString(R.string.linlan_action_add)) }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Creates a Community group from up to 100 selected contacts. The first successful create stores
 * the group ID and calls onCreated. Later taps on the same action only call onCreated again, and
 * the name field and selection stop accepting changes once a group exists.
 */
@Composable
fun LinLanCreateGroupScreen(
    onBack: () -> Unit,
    onCreated: (String, String) -> Unit,
) {
    var groupName by remember { mutableStateOf("") }
    var createdId by remember { mutableStateOf<String?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    // Contacts that can be invited, reloaded whenever the friend list changes.
    val friends = remember { mutableStateListOf<LinLanImManager.SelectableContact>() }
    // Selected contact user IDs. Every path that adds to it caps the list at 100.
    val selected = remember { mutableStateListOf<String>() }
    val scope = rememberCoroutineScope()

    // Shared by both effects below. It replaces the contact list on success and shows the error on
    // failure, but it does not prune selected IDs that are no longer listed.
    suspend fun reloadContacts() {
        runCatching { LinLanImManager.fetchSelectableContacts() }
            .onSuccess {
                friends.clear()
                friends.addAll(it)
            }
            .onFailure { err = it.message }
    }

    LaunchedEffect(Unit) {
        reloadContacts()
    }

    // Reload the selectable contacts whenever the friend list changes.
    LaunchedEffect(Unit) {
        // collectLatest cancels a reload that is still running when a new friendsChanged event
        // arrives, so only the newest reload fills the list.
        LinLanImManager.friendsChanged.collectLatest {
            reloadContacts()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { LinLanTopBarTitle("发起群聊") },
                navigationIcon = { LinLanNavBackButton(onBack) },
                actions = {
                    TextButton(
                        onClick = {
                            val id = createdId
                            val name = groupName.trim()
                            if (id != null) {
                                // A group already exists, so the action opens it with the current
                                // trimmed name instead of creating a second group.
                                onCreated(id, name)
                                return@TextButton
                            }
                            if (name.isEmpty()) {
                                // Creation is refused locally for a blank or whitespace-only name.
                                err = "请输入群名称"
                                return@TextButton
                            }
                            scope.launch {
                                // Disables the action, the select-all button and the rows while
                                // the request runs. The error line is cleared for the new attempt.
                                creating = true
                                err = null
                                runCatching {
                                    // toList passes a snapshot of the selection, so later edits to
                                    // the state list do not change what the request was given.
                                    LinLanImManager.createGroup(name, selected.toList())
                                }.onSuccess { gid ->
                                    createdId = gid
                                    onCreated(gid, name)
                                }.onFailure { err = it.message }
                                // Reset after both outcomes, so a failed create can be retried.
                                creating = false
                            }
                        },
                        enabled = !creating,
                    ) { Text(if (creating) "创建中" else if (createdId != null) "进入群聊" else "创建") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            OutlinedTextField(
                value = groupName,
                onValueChange = { groupName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("群聊名称") },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            Text("群类型：Community（社群）", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            // The 100 in the label is the fixed cap, not the number of contacts.
            Text("已选 ${selected.size}/100 位好友", style = MaterialTheme.typography.titleMedium)
            // allSelected needs a non-empty selection, so with zero contacts the button still
            // offers "select all" rather than "clear".
            val maxSelect = minOf(100, friends.size)
            val allSelected = selected.isNotEmpty() && selected.size >= maxSelect
            TextButton(
                onClick = {
                    // Toggles between clearing the selection and selecting up to 100 friends.
                    if (selected.size >= minOf(100, friends.size)) {
                        selected.clear()
                    } else {
                        // Keeps the current picks first and appends the remaining contacts without
                        // duplicates, then takes at most 100. With selected [b] and contacts [a,
                        // b, c], merged is [b, a, c].
                        val merged = (selected + friends.map { it.userId }).distinct()
                        selected.clear()
                        selected.addAll(merged.take(100))
                    }
                },
                enabled = !creating && createdId == null,
            ) {
                Text(if (allSelected) "取消全选" else "全选（最多100人）")
            }
            err?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 4.dp)) }
            LazyColumn(Modifier.weight(1f)) {
                // The empty notice is added above the item list. Both cannot appear together
                // because items adds nothing for an empty list.
                if (friends.isEmpty()) {
                    item {
                        Text(
                            "暂无好友，请先在「添加朋友」或「在线用户」中添加好友后再建群（不能邀请陌生人）。",
                            color = MaterialTheme.colorScheme.outline,
                        )
                    }
                }
                items(friends, key = { it.userId }) { c ->
                    val checked = c.userId in selected
                    ListItem(
                        modifier = Modifier.clickable(enabled = !creating && createdId == null) {
                            // A row tap toggles the contact. Once 100 are selected, a tap on an
                            // unselected row does nothing.
                            if (checked) selected.remove(c.userId) else if (selected.size < 100) selected.add(c.userId)
                        },
                        headlineContent = { Text(c.nickname) },
                        supportingContent = {
                            com.altevio.gcloud.tim.push.appdev.ui.common.UserSubTitleRow(c.userId, c.phone)
                        },
                        leadingContent = {
                            com.altevio.gcloud.tim.push.appdev.ui.common.LinLanAvatar(c.avatarUrl, c.nickname, 44.dp)
                        },
                        trailingContent = {
                            Checkbox(
                                checked = checked,
                                onCheckedChange = { on ->
                                    if (on) {
                                        // The checkbox follows the same 100 cap as the row tap.
                                        if (selected.size < 100) selected.add(c.userId)
                                    } else {
                                        selected.remove(c.userId)
                                    }
                                },
                            )
                        },
                    )
                }
            }
        }
    }
}

/**
 * Lists incoming friend applications and lets the user accept or reject each one. After a
 * successful answer it sets the status line and fetches the list again.
 */
@Composable
fun LinLanFriendRequestsScreen(onBack: () -> Unit) {
    val applications = remember { mutableStateListOf<V2TIMFriendApplication>() }
    var msg by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Runs on the remembered scope so it can be started from the response callbacks as well as
    // from the initial effect.
    fun reload() {
        scope.launch {
            runCatching { LinLanImManager.fetchIncomingFriendApplications() }
                .onSuccess {
                    applications.clear()
                    applications.addAll(it)
                }
                .onFailure { msg = it.message }
        }
    }

    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = { TopAppBar(title = { LinLanTopBarTitle("好友申请") }, navigationIcon = { LinLanNavBackButton(onBack) }) },
    ) { padding ->
        LazyColumn(Modifier.padding(padding)) {
            // The status line is the first list item and stays visible until a later action
            // replaces it.
            msg?.let { item { Text(it, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.primary) } }
            if (applications.isEmpty()) {
                item {
                    Text(
                        "暂无新的加好友申请",
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.outline,
                    )
                }
            }
            // Keys join the applicant ID with addTime into one string.
            items(applications, key = { it.userID + it.addTime }) { app ->
                ListItem(
                    headlineContent = { Text(app.userID) },
                    supportingContent = {
                        Column {
                            // A blank greeting falls back to the default "add friend" wording.
                            Text(app.addWording.ifBlank { "添加好友" })
                            val source = app.addSource
                            // The source line appears only when a non-blank source was sent.
                            if (source.isNotBlank()) {
                                Text("来源：$source", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    },
                    trailingContent = {
                        Row {
                            // Accepting shows a confirmation and reloads. A failure shows the
                            // error and leaves the list unchanged.
                            TextButton(onClick = {
                                LinLanImManager.respondFriendApplication(app, accept = true) { r ->
                                    r.onSuccess { msg = "已同意"; reload() }.onFailure { msg = it.message }
                                }
                            }) { Text("同意") }
                            // Rejecting mirrors accepting, with its own confirmation text.
                            TextButton(onClick = {
                                LinLanImManager.respondFriendApplication(app, accept = false) { r ->
                                    r.onSuccess { msg = "已拒绝"; reload() }.onFailure { msg = it.message }
                                }
                            }) { Text("拒绝") }
                        }
                    },
                )
            }
        }
    }
}

/**
 * Lists blacklisted users and lets each one be removed, then reloads so the list matches the fetch
 * that follows removal.
 */
@Composable
fun LinLanBlacklistScreen(onBack: () -> Unit) {
    val list = remember { mutableStateListOf<V2TIMFriendInfo>() }
    var msg by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    fun reload() {
        scope.launch {
            runCatching { LinLanImManager.fetchBlackList() }
                .onSuccess {
                    list.clear()
                    list.addAll(it)
                }
                .onFailure { msg = it.message }
        }
    }

    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = { TopAppBar(title = { LinLanTopBarTitle("黑名单") }, navigationIcon = { LinLanNavBackButton(onBack) }) },
    ) { padding ->
        LazyColumn(Modifier.padding(padding)) {
            msg?.let { item { Text(it, modifier = Modifier.padding(16.dp)) } }
            if (list.isEmpty()) {
                item { Text("暂无黑名单", modifier = Modifier.padding(16.dp)) }
            }
            // Rows are keyed by user ID and show only that ID.
            items(list, key = { it.userID }) { user ->
                ListItem(
                    headlineContent = { Text(user.userID) },
                    trailingContent = {
                        TextButton(onClick = {
                            LinLanImManager.removeFromBlacklist(user.userID) { r ->
                                r.onSuccess { msg = "已解除"; reload() }.onFailure { msg = it.message }
                            }
                        }) { Text("解除") }
                    },
                )
            }
        }
    }
}

/**
 * Lists the groups the account has joined and opens a group chat on tap. The list is fetched once
 * on first composition and has no refresh path on this screen.
 */
@Composable
fun LinLanJoinedGroupsScreen(
    onBack: () -> Unit,
    onOpenChat: (String, String, Boolean) -> Unit,
) {
    val groups = remember { mutableStateListOf<V2TIMGroupInfo>() }
    var msg by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        runCatching { LinLanImManager.fetchJoinedGroups() }
            .onSuccess {
                groups.clear()
                groups.addAll(it)
            }
            .onFailure { msg = it.message }
    }

    Scaffold(
        topBar = { TopAppBar(title = { LinLanTopBarTitle("我的群聊") }, navigationIcon = { LinLanNavBackButton(onBack) }) },
    ) { padding ->
        LazyColumn(Modifier.padding(padding)) {
            msg?.let { item { Text(it, modifier = Modifier.padding(16.dp)) } }
            if (groups.isEmpty()) {
                item { Text("暂无群聊", modifier = Modifier.padding(16.dp)) }
            }
            // Rows are keyed by group ID. The headline uses the group name, or the ID when the
            // name is null.
            items(groups, key = { it.groupID }) { group ->
                ListItem(
                    modifier = Modifier.clickable {
                        // Groups open with the "group_" prefix and the group flag true. A null name
                        // falls back to the ID.
                        onOpenChat("group_${group.groupID}", group.groupName ?: group.groupID, true)
                    },
                    headlineContent = { Text(group.groupName ?: group.groupID) },
                    supportingContent = {
                        com.altevio.gcloud.tim.push.appdev.ui.common.SubTitleId("ID：${group.groupID}")
                    },
                )
            }
        }
    }
}
