/*
 * Renders one blacklist row as a ListItem in a lazy list. It picks a display name and passes it,
 * with the user, scope, message state and users list, to the headline, leading and trailing
 * content builders.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tencent.imsdk.v2.V2TIMFriendInfo
import kotlinx.coroutines.CoroutineScope

class LinLanBlacklistItemContent(
    private val items: List<V2TIMFriendInfo>,
    private val scope: CoroutineScope,
    private val message: MutableState<String?>,
    private val users: SnapshotStateList<V2TIMFriendInfo>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must be within the range of items, or this throws.
        val user = items[index]
        // Prefer a non-blank remark, then the nickname, then the user id
        val name = user.friendRemark?.takeIf { it.isNotBlank() }
            ?: user.userProfile?.nickName
            ?: user.userID
        // Only the trailing content receives scope, message and users.
        ListItem(
            headlineContent = LinLanBlacklistHeadlineContent(name),
            leadingContent = LinLanBlacklistLeadingContent(user, name),
            trailingContent = LinLanBlacklistTrailingContent(scope, user, message, users)
        )
    }

}
