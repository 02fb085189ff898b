/*
 * Renders one row of a lazy group-member list: the avatar, the display name and, for members the
 * current user may remove, an overflow button with a management dropdown. The constructor holds
 * the list data, the caller's permissions and state shared with the enclosing screen, and Content
 * is called once per index. Which row's menu is open is held in the shared menuUserId. The scope,
 * group id, mute duration, paging state, member list and confirmKick are passed on to menuItems.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import kotlinx.coroutines.CoroutineScope

/**
 * One instance serves every row; the state holders are shared objects, so a change made through
 * one row is seen by all rows that read it.
 */
internal class GroupMembersItemContent(
    private val items: List<V2TIMGroupMemberFullInfo>,
    private val canManage: Boolean,
    private val selfId: String?,
    private val onOpenMemberDetail: (String, String) -> Unit,
    private val context: Context,
    private val selfRole: MutableIntState,
    private val profileAccess: MutableState<Boolean>,
    private val menuUserId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val decodedGroupId: String?,
    private val muteSeconds: Int,
    private val loadingMembers: MutableState<Boolean>,
    private val nextMemberSeq: MutableState<Long>,
    private val members: SnapshotStateList<V2TIMGroupMemberFullInfo>,
    private val confirmKick: MutableState<V2TIMGroupMemberFullInfo?>,
) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val m = items[index]
        // The first non-blank name wins: a blank nameCard "  " and nickName "Ann" give "Ann". If
        // both are blank or null, userID is used as it stands.
        val title = m.nameCard?.takeIf { it.isNotBlank() }
            ?: m.nickName?.takeIf { it.isNotBlank() }
            ?: m.userID
        // Never the owner or oneself; admins can only be managed by the owner.
        val canKick =
            canManage && m.userID != selfId && m.role != V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER &&
                (selfRole.intValue == V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER || m.role != V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN)
        // The click lambda is rebuilt only when one of these keys changes; profileAccess is passed
        // as the state object itself, not as a key.
        val memberClick = remember(m, onOpenMemberDetail, title, context) {
            memberClickAction(m, onOpenMemberDetail, title, context, profileAccess)
        }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = memberClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MemberAvatar(faceUrl = m.faceUrl, displayName = title, size = 44.dp)
            Text(
                title,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                fontSize = 16.sp,
            )
            if (canKick) {
                Box(contentAlignment = Alignment.TopStart) {
                    // Keyed on m alone, so the toggle is rebuilt only when this row shows a
                    // different member.
                    val menuToggle =
                        remember(m) { menuToggleAction(m, menuUserId) }
                    IconButton(onClick = menuToggle) {
                        Icon(Icons.Default.MoreVert, contentDescription = "管理")
                    }
                    // Only a row whose userID equals menuUserId shows its menu, so one shared
                    // value opens and closes menus across the list. The dismiss lambda is
                    // remembered without keys and kept for the life of the row.
                    DropdownMenu(
                        expanded = menuUserId.value == m.userID,
                        onDismissRequest = remember { dismissAction(menuUserId) },
                    ) {
                        // menuItems receives the paging and list state as well as the member, so
                        // changes it makes reach the shared list.
                        menuItems(
                            scope, m, decodedGroupId, context, menuUserId, muteSeconds,
                            loadingMembers, nextMemberSeq, members, confirmKick,
                        )
                    }
                }
            }
        }
        // The inset of 72.dp equals 16.dp row padding plus the 44.dp avatar plus the 12.dp name
        // padding, so the line starts under the name text.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = DividerColor,
            modifier = Modifier.padding(start = 72.dp),
        )
    }
}
