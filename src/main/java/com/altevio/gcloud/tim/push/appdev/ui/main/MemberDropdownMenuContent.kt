/*
 * Builds the mute and kick items of one group member's dropdown menu in Compose. The constructor
 * holds the screen's shared state: the open-menu user id, loading flag, next member sequence,
 * member list and pending kick. invoke passes that state to memberMenuMuteAction and
 * memberMenuKickAction and uses what they return as the click handlers. Both handlers are
 * remembered, so recomposition reuses them until their keys change.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import kotlinx.coroutines.CoroutineScope

// Content of a member's dropdown menu: a mute item and a kick item.
internal class MemberDropdownMenuContent(
    private val scope: CoroutineScope,
    private val member: V2TIMGroupMemberFullInfo,
    private val groupId: String,
    private val context: Context,
    private val menuUserId: MutableState<String?>,
    private val muteSeconds: Int,
    private val loadingMembers: MutableState<Boolean>,
    private val nextMemberSeq: MutableState<Long>,
    private val members: SnapshotStateList<V2TIMGroupMemberFullInfo>,
    private val confirmKick: MutableState<V2TIMGroupMemberFullInfo?>
) {
  @Composable
  operator fun invoke(
    columnScope: ColumnScope
  ) {
    val muteText: @Composable () -> Unit = { MemberMuteMenuText(member) }
    // Rebuilt only when scope, member, groupId or context changes; muteSeconds and the state
    // holders are captured as they were at the last rebuild.
    val onMuteClick = remember(scope, member, groupId, context) {
      memberMenuMuteAction(scope, menuUserId, member, muteSeconds, groupId,
          context, loadingMembers, nextMemberSeq, members)
    }
    DropdownMenuItem(muteText, onMuteClick)
    val kickText = kickMenuText
    // Keyed on member alone, so showing a different member gives a new kick handler.
    val onKickClick = remember(member) {
          memberMenuKickAction(member, menuUserId, confirmKick)
        }
    DropdownMenuItem(kickText, onKickClick)
  }
}
