/*
 * Renders one row of the chat message list for the message at a given index. Revoked messages that
 * must stay hidden, and group tips that are not meant for the chat, produce no content. The row
 * then works out the viewer's and sender's group roles and draws one of two things: a centred tip
 * line for revoked, group-creation, friend-greeting and group-tips messages, or a message bubble
 * with a long-press dropdown anchored beside it. The class implements a composable function type,
 * so one instance can be passed straight to a lazy list as its item content. All mutable state
 * belongs to the calling screen and is passed in as snapshot holders, so reading them here makes
 * the row recompose when they change. The callbacks and menu content come from helper functions
 * that close over those same holders.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.tencent.imsdk.v2.V2TIMMessage

/**
 * LazyListScope.items 的单行内容：渲染一条聊天消息（或提示条）及其长按菜单。
 */
internal class LinLanChatItem(
    private val items: List<V2TIMMessage>,
    private val selectedMsgIds: SnapshotStateList<String>,
    private val isGroup: Boolean,
    private val selfGroupRole: MutableIntState,
    private val groupMemberRoleMap: MutableState<Map<String, Int>>,
    private val mediaSendProgress: SnapshotStateMap<Int, Int>,
    private val decodedTitle: String?,
    private val peerReadIDs: SnapshotStateList<String>,
    private val context: android.content.Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onOpenFriendDetail: (String, String) -> Unit,
    private val onOpenGroupDetail: (String, String) -> Unit,
    private val onOpenMergerDetail: (V2TIMMessage) -> Unit,
    private val peerId: String,
    private val keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val decodedConversationId: String,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val highlightedMsgId: MutableState<String?>,
    private val peerReadThrough: MutableLongState,
    private val multiSelectMode: MutableState<Boolean>,
    private val menuMsg: MutableState<V2TIMMessage?>,
    private val messages: SnapshotStateList<V2TIMMessage>,
    private val mediaPreview: MutableState<ChatMediaPreview?>,
    private val groupProfileAccess: MutableState<Boolean>,
    private val groupSendBlocked: MutableState<Boolean>,
    private val input: MutableState<String>,
    private val mentionNameToUserId: MutableState<Map<String, String>>,
    private val mentionPickerDismissed: MutableState<Boolean>,
    private val voiceInputMode: MutableState<Boolean>,
    private val showEmoji: MutableState<Boolean>,
    private val inputFocus: androidx.compose.ui.focus.FocusRequester,
    private val historyPageSize: Int,
    private val suppressBottomScroll: MutableState<Boolean>,
    private val groupId: String,
    private val pins: List<com.altevio.gcloud.tim.push.appdev.data.local.PinnedMessage>,
    private val cloudPins: MutableState<List<com.altevio.gcloud.tim.push.appdev.data.local.PinnedMessage>>,
    private val pinStore: com.altevio.gcloud.tim.push.appdev.data.local.LinLanPinnedMessageStore,
    private val canShowForwardActions: Boolean,
    private val onForward: (List<V2TIMMessage>, Boolean, String) -> Unit,
    private val quoteTarget: MutableState<V2TIMMessage?>,
    private val showMorePanel: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {

    // Called by the lazy list once per visible index. It emits nothing at all for a hidden
    // message, which leaves a zero-height row.
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // Constructor fields are copied into locals of the same name, so the body reads like an
        // ordinary composable lambda and the helper calls below can pass them by name.
        val items = this@LinLanChatItem.items
        val selectedMsgIds = this@LinLanChatItem.selectedMsgIds
        val isGroup = this@LinLanChatItem.isGroup
        val selfGroupRole = this@LinLanChatItem.selfGroupRole
        val groupMemberRoleMap = this@LinLanChatItem.groupMemberRoleMap
        val mediaSendProgress = this@LinLanChatItem.mediaSendProgress
        val decodedTitle = this@LinLanChatItem.decodedTitle
        val peerReadIDs = this@LinLanChatItem.peerReadIDs
        val context = this@LinLanChatItem.context
        // This local shadows the LazyItemScope parameter that is also named scope. Every later use
        // of scope in the body therefore means the coroutine scope from the constructor.
        val scope = this@LinLanChatItem.scope
        val onOpenFriendDetail = this@LinLanChatItem.onOpenFriendDetail
        val onOpenGroupDetail = this@LinLanChatItem.onOpenGroupDetail
        val onOpenMergerDetail = this@LinLanChatItem.onOpenMergerDetail
        val peerId = this@LinLanChatItem.peerId
        val keyboardController = this@LinLanChatItem.keyboardController
        val decodedConversationId = this@LinLanChatItem.decodedConversationId
        val listState = this@LinLanChatItem.listState
        val highlightedMsgId = this@LinLanChatItem.highlightedMsgId
        val peerReadThrough = this@LinLanChatItem.peerReadThrough
        val multiSelectMode = this@LinLanChatItem.multiSelectMode
        val menuMsg = this@LinLanChatItem.menuMsg
        val messages = this@LinLanChatItem.messages
        val mediaPreview = this@LinLanChatItem.mediaPreview
        val groupProfileAccess = this@LinLanChatItem.groupProfileAccess
        val groupSendBlocked = this@LinLanChatItem.groupSendBlocked
        val input = this@LinLanChatItem.input
        val mentionNameToUserId = this@LinLanChatItem.mentionNameToUserId
        val mentionPickerDismissed = this@LinLanChatItem.mentionPickerDismissed
        val voiceInputMode = this@LinLanChatItem.voiceInputMode
        val showEmoji = this@LinLanChatItem.showEmoji
        val inputFocus = this@LinLanChatItem.inputFocus
        val historyPageSize = this@LinLanChatItem.historyPageSize
        val suppressBottomScroll = this@LinLanChatItem.suppressBottomScroll

        val groupId = this@LinLanChatItem.groupId
        val pins = this@LinLanChatItem.pins
        val cloudPins = this@LinLanChatItem.cloudPins
        val pinStore = this@LinLanChatItem.pinStore
        val quoteTarget = this@LinLanChatItem.quoteTarget
        val showMorePanel = this@LinLanChatItem.showMorePanel

        // The index comes from the lazy list and must be smaller than items.size, or this lookup
        // throws.
        val msg = items[index]


            // 需静默隐藏的撤回消息不在聊天区渲染占位
            val skipMsg = com.altevio.gcloud.tim.push.appdev.im.LinLanImManager.shouldSilentlyHideRevokedMessage(msg)
            // Returning here emits no composable, so the message takes up no space in the list.
            if (skipMsg) return
            // 不在聊天中展示的群提示消息不进入消息流
            val isTipsMsg = com.altevio.gcloud.tim.push.appdev.im.LinLanImManager.isGroupTipsMessage(msg)
            // Non-tips messages skip this check. Tips messages stay only when
            // shouldShowGroupTipsInChat allows them.
            if (isTipsMsg) {
                if (!com.altevio.gcloud.tim.push.appdev.im.LinLanImManager.shouldShowGroupTipsInChat(msg)) return
            }
            // A null msgID becomes an empty string. The isNotEmpty guard then keeps a message that
            // has no ID from ever counting as selected, even if an empty string sits in
            // selectedMsgIds.
            val msgId = msg.msgID.orEmpty()
            val isSelected = msgId.isNotEmpty() && msgId in selectedMsgIds
            // This is the SDK's current login user, or empty if there is none. It is only used as
            // a key into the role map.
            val selfId = com.tencent.imsdk.v2.V2TIMManager.getInstance().loginUser.orEmpty()
            // A positive role held in selfGroupRole takes priority over the member map. For
            // example, if the state holds 0 and the map holds 5 for selfId, selfRole is 5. If
            // neither source has a value, the role falls back to 0.
            val selfRole = if (selfGroupRole.intValue > 0) {
                selfGroupRole.intValue
            } else {
                groupMemberRoleMap.value[selfId] ?: 0
            }
            // A sender missing from the map gets role 0, and canRevokeMessage receives that value.
            val senderRole = groupMemberRoleMap.value[msg.sender.orEmpty()] ?: 0
            // In a one-to-one chat this is always true. In a group it depends only on
            // canManageGroup for the viewer's resolved role.
            val canPinMessage = !isGroup || com.altevio.gcloud.tim.push.appdev.im.LinLanImManager.canManageGroup(selfRole)
            val canRevoke = com.altevio.gcloud.tim.push.appdev.im.LinLanImManager.canRevokeMessage(
                msg, roleOfSelf = selfRole, roleOfSender = senderRole
            )
            // The first matching branch wins. A revoked message is shown as a revoke tip even if
            // it is also a group tip. Group-creation and friend-greeting tips are tested before
            // the generic group-tips branch, so they use their own text.
            when {
                // 撤回提示条
                com.altevio.gcloud.tim.push.appdev.im.LinLanImManager.isRevokedMessage(msg) -> {
                    ChatTipLine(com.altevio.gcloud.tim.push.appdev.im.LinLanImManager.revokedTipText(msg))
                }
                com.altevio.gcloud.tim.push.appdev.im.LinLanImManager.isGroupCreateTipMessage(msg) -> {
                    ChatTipLine(com.altevio.gcloud.tim.push.appdev.im.LinLanImManager.groupCreateTipText(msg))
                }
                com.altevio.gcloud.tim.push.appdev.im.LinLanImManager.isFriendGreetingTipMessage(msg) -> {
                    ChatTipLine(com.altevio.gcloud.tim.push.appdev.im.LinLanImManager.friendGreetingTipText(msg))
                }
                com.altevio.gcloud.tim.push.appdev.im.LinLanImManager.isGroupTipsMessage(msg) -> {
                    val tipText = com.altevio.gcloud.tim.push.appdev.im.LinLanImManager.groupTipsTipText(msg)

                    // Blank tip text renders nothing, so the row collapses just as it does for a
                    // hidden message.
                    if (tipText.isNotBlank()) ChatTipLine(tipText)
                }
                else -> {
                    // The full-width Box lets the menu anchor below align to either the start or
                    // the end edge, depending on who sent the message.
                    Box(modifier = Modifier.fillMaxWidth()) {
                            // Upload progress is keyed by the identity hash of this exact message
                            // object. A different V2TIMMessage instance for the same message finds
                            // no entry. The value is null when no upload is being tracked.
                            val progress = mediaSendProgress[System.identityHashCode(msg)]
                            // decodedTitle must be non-null whenever a bubble row renders, because
                            // the !! throws otherwise. Tip rows never reach this line.
                            val chatTitle = decodedTitle!!
                            // A message with a null msgID is never highlighted, even when
                            // highlightedMsgId holds null.
                            val isHighlighted = msg.msgID != null && msg.msgID == highlightedMsgId.value
                            // Any one of three signals marks the message as read: the SDK's own
                            // flag, an ID listed in peerReadIDs, or a timestamp at or before
                            // peerReadThrough. For example, with peerReadThrough at 1000, a
                            // message stamped 990 counts as read. A peerReadThrough of 0 switches
                            // the timestamp rule off.
                            val readDone =
                                msg.isPeerRead ||
                                    (msg.msgID in peerReadIDs) ||
                                    (peerReadThrough.longValue > 0L && msg.timestamp <= peerReadThrough.longValue)
                            // Each callback is remembered under the keys listed beside it and
                            // rebuilt only when one of those keys changes. Arguments outside the
                            // key list keep the values captured when that remember first ran.
                            // Callbacks remembered with no keys are built once for this item's
                            // slot.
                            MessageBubble(
                                msg = msg,
                                uploadProgress = progress,
                                title = chatTitle,
                                isGroup = isGroup,
                                isHighlighted = isHighlighted,
                                multiSelect = multiSelectMode.value,
                                isSelected = isSelected,
                                onSelectToggle = remember(msgId, msg, context, isSelected) { toggleMessageSelection(msgId, msg, context, isSelected, selectedMsgIds) },
                                onLongPress = remember(msg) { openMessageMenu(msg, multiSelectMode, menuMsg) },
                                onResend = remember(msg, scope, context) { resendMessage(msg, mediaSendProgress, scope, messages, context) },
                                onMediaClick = remember { mediaTapHandler(mediaPreview) },
                                onMediaDismiss = remember { mediaDismissHandler(mediaPreview) },
                                onOpenFile = remember(context) { fileActionHandler(context) },
                                onOpenFriendDetail = remember(onOpenFriendDetail) { openFriendDetailHandler(onOpenFriendDetail) },
                                onOpenGroupDetail = remember(onOpenGroupDetail) { openGroupDetailHandler(onOpenGroupDetail) },
                                onOpenMergerDetail = remember(onOpenMergerDetail) { openMergerDetailHandler(onOpenMergerDetail) },
                                onAvatarClick = remember(peerId, msg, isGroup, onOpenFriendDetail, decodedTitle, scope, context) { avatarClickHandler(msg, peerId, isGroup, onOpenFriendDetail, decodedTitle, scope, multiSelectMode, context, groupMemberRoleMap, groupProfileAccess) },
                                onMentionClick = remember(isGroup, msg, scope, keyboardController) { mentionClickHandler(isGroup, msg, scope, multiSelectMode, groupSendBlocked, input, mentionNameToUserId, mentionPickerDismissed, voiceInputMode, showEmoji, inputFocus, keyboardController) },
                                onLoadHistory = remember(scope, decodedConversationId, isGroup, context, listState) { historyLoadHandler(scope, messages, historyPageSize, decodedConversationId, isGroup, context, listState, suppressBottomScroll, highlightedMsgId) },
                                showReadReceipt = readDone
                            )
                            // 长按菜单锚点：自己发的消息靠右，其他消息靠左
                            Box(
                                modifier = Modifier
                                    .align(if (msg.isSelf) Alignment.TopEnd else Alignment.TopStart)
                                    .padding(
                                        start = if (msg.isSelf) 0.dp else 48.dp,
                                        end = if (msg.isSelf) 48.dp else 0.dp,
                                        top = if (!msg.isSelf && isGroup) 22.dp else 6.dp,
                                        bottom = 0.dp
                                    )
                            ) {
                                // The menu opens only outside multi-select mode, and only on the
                                // row whose msgID equals that of menuMsg. The null check keeps
                                // rows whose msgID is null closed while no menu message is set.
                                // The content lambda is created again on every recomposition
                                // rather than remembered.
                                DropdownMenu(
                                    expanded = if (!multiSelectMode.value) menuMsg.value?.msgID == msg.msgID && menuMsg.value != null else false,
                                    onDismissRequest = remember { dismissMenuHandler(menuMsg) },
                                    content = messageMenuContent(context, msg, canRevoke, scope, decodedConversationId, isGroup, canPinMessage, groupId, pins, cloudPins, pinStore, canShowForwardActions, onForward, msgId, menuMsg, quoteTarget, messages, selectedMsgIds, multiSelectMode, showEmoji, showMorePanel)
                                )
                            }
                    }
                }
            }

    }
}
