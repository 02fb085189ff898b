/*
 * Draws one row of a lazy list of group members and lets the user switch that member's admin role.
 * invoke reads the member at the given index and picks a display name. It checks the member's role
 * against the SDK's admin constant. Tapping the row runs a RoleChangeAction. That action receives
 * the member, the current admin flag and the shared screen states: the message, the user's own
 * role, the member list and the group setting flags. The label on the right shows which way the
 * tap will switch the role.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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
 * This class reads only items itself; every other constructor value is passed unchanged to
 * RoleChangeAction.
 */
@Suppress("EXPERIMENTAL_FEATURE_WARNING")
class AdminMemberItem(
    private val items: List<V2TIMGroupMemberFullInfo>,
    private val coroutineScope: CoroutineScope,
    private val groupId: String,
    private val context: Context,
    private val onBack: () -> Unit,
    private val messageState: MutableState<String?>,
    private val selfRoleState: MutableIntState,
    private val members: SnapshotStateList<V2TIMGroupMemberFullInfo>,
    private val allMutedState: MutableState<Boolean>,
    private val muteAdminAlsoState: MutableState<Boolean>,
    private val profileAccessState: MutableState<Boolean>,
    private val voiceCallState: MutableState<Boolean>,
    private val videoCallState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie inside items, or items[index] throws. The name below skips blank values,
        // so a name card of "  " with nickname N shows N.
        val item = items[index]
        // Group name card first, then nickname, then the user ID
        val name = item.nameCard?.takeIf { it.isNotBlank() } ?: item.nickName?.takeIf { it.isNotBlank() } ?: item.userID
        // 300 is the admin role
        val isAdmin = item.role == V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN
        // The action is remembered and keyed on scope, admin flag, group, member, context and
        // onBack, so it is rebuilt when the member's role flips. The state holders are not keys,
        // so swapping only a holder instance does not rebuild it.
        val toggleAdmin: () -> Unit = remember(coroutineScope, isAdmin, groupId, item, context, onBack) {
            RoleChangeAction(coroutineScope, isAdmin, groupId, item, messageState, context, onBack, selfRoleState, members,
                allMutedState, muteAdminAlsoState, profileAccessState, voiceCallState, videoCallState)
        }
        // The whole row is the click target. SpaceBetween puts the name at the left edge and the
        // action label at the right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = toggleAdmin)
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(name)
            // An admin gets the remove-admin label and anyone else gets the make-admin label,
            // matching the direction the toggle will go.
            Text(
                text = if (isAdmin) "取消管理员" else "设为管理员",
                color = LinkBlue,
                fontSize = 13.sp
            )
        }
    }
}
