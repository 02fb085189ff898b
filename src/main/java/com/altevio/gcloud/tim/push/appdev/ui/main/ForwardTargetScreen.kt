/*
 * Loads friends and, when groups are allowed, joined groups once on entry and merges them into one
 * target list with groups first. A filter tab narrows that list into the rows the LazyColumn
 * shows. The selection keys and the sending flag are shared by the row content, the Send action
 * and toggleForwardTarget; once sending is set, the Send button is disabled and
 * toggleForwardTarget makes no change.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.altevio.gcloud.tim.push.appdev.ui.common.LinLanNavBackButton

/**
 * Picks where to send: friends and (with showGroupList) groups, filtered by the All/Group/Friend
 * tabs. With onMultiTargetsSelected several are ticked and sent at once; otherwise a tap on a row
 * picks it (onTargetPicked). The name-card mode (showNameCardTab) lists friends only.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForwardTargetScreen(
    onClose: () -> Unit,
    onMultiTargetsSelected: ((List<ForwardTarget>) -> Unit)? = null,
    onTargetPicked: (receiver: String?, groupId: String?, title: String) -> Unit = { _, _, _ -> },
    screenTitle: String = "选择会话",
    showGroupList: Boolean = true,
    showNameCardTab: Boolean = false,
) {
    // Starts empty and is filled by the LaunchedEffect, so every tab shows no rows until the
    // fetches finish.
    val targets = remember { mutableStateListOf<ForwardTarget>() }
    // Holds c2c_ or group_ prefixed keys, so a friend and a group that share an id stay distinct.
    val selectedKeys = remember { mutableStateListOf<String>() }
    // Set to true by the Send action and never reset in this screen, so after one send the button
    // stays disabled and toggles are ignored.
    val sending = remember { mutableStateOf(false) }
    // Name-card mode starts on Friend, and because its tab row is hidden the filter cannot move
    // away from it.
    val filter = remember { mutableStateOf(if (showNameCardTab) ForwardFilter.Friend else ForwardFilter.All) }
    // Keyed on Unit, so it runs once when the screen enters composition; a later change to
    // showGroupList does not rerun it.
    LaunchedEffect(Unit) {
        // runCatching turns a failed fetch into an empty list, so a contacts failure still leaves
        // the groups listed, and the reverse.
        val friends = runCatching { LinLanImManager.fetchSelectableContacts() }.getOrDefault(emptyList())
            .map { ForwardTarget("c2c_${it.userId}", it.displayName, it.userId, null, false, it.avatarUrl) }
        val groups = if (showGroupList && !showNameCardTab) {
            // A group whose groupName is null uses its groupID as the title.
            runCatching { LinLanImManager.fetchJoinedGroups() }.getOrDefault(emptyList())
                .map { ForwardTarget("group_${it.groupID}", it.groupName ?: it.groupID, null, it.groupID, true, it.faceUrl) }
        } else emptyList()
        // Clearing first keeps a repeated run from doubling entries.
        targets.clear()
        // Groups come first: with two groups and three friends, the All tab lists both groups
        // above the three friends.
        targets.addAll(groups + friends)
    }
    // All keeps everything; otherwise a row stays only when (filter is Group) equals isGroup, so
    // Friend gives false and keeps rows whose isGroup is false.
    val shown = targets.filter {
        filter.value == ForwardFilter.All || (filter.value == ForwardFilter.Group) == it.isGroup
    }
    val multiSelect = onMultiTargetsSelected != null
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(screenTitle) },
                navigationIcon = { LinLanNavBackButton(onClose) },
                actions = {
                    if (onMultiTargetsSelected != null) {
                        // Filters the full target list rather than shown, so ticked targets hidden
                        // by the current tab are still sent.
                        TextButton(
                            onClick = {
                                sending.value = true
                                onMultiTargetsSelected(targets.filter { it.key in selectedKeys })
                            },
                            enabled = selectedKeys.isNotEmpty() && !sending.value,
                            content = ComposableSingletonsMainScreens.sendLabel,
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).background(Color(0xFFF2F2F7))) {
            // The tab row exists only when groups were loaded; without groups only friends are
            // listed.
            if (showGroupList && !showNameCardTab) {
                Row(Modifier.fillMaxWidth()) {
                    // Each pair maps a filter to its tab label, and the label of the active filter
                    // is drawn in ForwardLinkBlue.
                    listOf(ForwardFilter.All to "全部", ForwardFilter.Group to "群聊", ForwardFilter.Friend to "好友").forEach { (f, label) ->
                        TextButton(onClick = { filter.value = f }) {
                            Text(label, color = if (filter.value == f) ForwardLinkBlue else Color(0xFF8E8E93))
                        }
                    }
                }
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by target key and typed by isGroup, so group rows and friend rows
                // form two content types.
                items(
                    count = shown.size,
                    key = ForwardTargetKeyAt({ it.key }, shown),
                    contentType = ForwardTargetTypeAt({ it.isGroup }, shown),
                ) { i ->
                    ForwardTargetItemContent(shown, selectedKeys, multiSelect, onTargetPicked, sending, ForwardLinkBlue)(this, i)
                }
            }
        }
    }
}

private val ForwardLinkBlue = Color(0xFF007AFF)

/** Ticks or unticks a target; nothing changes while the picked ones are being sent. */
internal fun toggleForwardTarget(selectedKeys: SnapshotStateList<String>, sending: MutableState<Boolean>, key: String) {
    if (sending.value) return
    // remove returns false when the key was absent, so this one call unticks a present key and
    // ticks a missing one.
    if (!selectedKeys.remove(key)) selectedKeys.add(key)
}
