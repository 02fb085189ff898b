package com.altevio.gcloud.tim.push.appdev.im

// Fetches the group conversation, ignoring failures, then notifies listeners.
internal suspend fun refreshGroupConversation(groupId: String) {
    // The conversation ID is "group_" plus the group ID, so "g1" gives "group_g1".
    runCatching { LinLanImManager.isConversationPinned("group_$groupId") }
    // This runs even when the fetch throws.
    LinLanImManager.notifyConversationsChanged()
}
