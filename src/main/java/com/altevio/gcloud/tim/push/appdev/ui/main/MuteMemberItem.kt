/*
 * Draws one tappable member name in a lazy list; tapping it mutes that member. invoke looks up the
 * member at the given index and derives a display name with blank-skipping fallbacks. It then
 * builds a MuteMemberAction that carries the mute length in seconds, the name and the shared
 * screen states, including the add-mute flag. The row is only a full-width Text, and its click
 * runs that action.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import kotlinx.coroutines.CoroutineScope

/**
 * This class reads only items itself; every other constructor value is passed through to
 * MuteMemberAction.
 */
@Suppress("EXPERIMENTAL_FEATURE_WARNING")
class MuteMemberItem(
    private val items: List<V2TIMGroupMemberFullInfo>,
    private val coroutineScope: CoroutineScope,
    private val groupId: String,
    private val context: Context,
    private val onBack: () -> Unit,
    private val muteSeconds: Int,
    private val messageState: MutableState<String?>,
    private val showAddMuteState: MutableState<Boolean>,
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
        // index must lie inside items, or items[index] throws.
        val item = items[index]
        // Group name card first, then nickname, then the user ID
        val name = item.nameCard?.takeIf { it.isNotBlank() } ?: item.nickName?.takeIf { it.isNotBlank() } ?: item.userID
        // The keys include muteSeconds and name, so a new mute length or display name rebuilds the
        // action; the state holders are not keys.
        val muteUser: () -> Unit = remember(coroutineScope, groupId, item, muteSeconds, name, context, onBack) {
            MuteMemberAction(coroutineScope, groupId, item, muteSeconds, name, messageState, showAddMuteState, context, onBack,
                selfRoleState, members, allMutedState, muteAdminAlsoState, profileAccessState, voiceCallState, videoCallState)
        }
        // fillMaxWidth makes the whole line the tap target, not just the width of the text.
        Text(
            text = name,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = muteUser)
                .padding(vertical = 12.dp)
        )
    }
}
