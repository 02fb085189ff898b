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
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import com.tencent.imsdk.v2.V2TIMManager
import kotlinx.coroutines.CoroutineScope

/**
 * One row per group member. A tap mutes that member for muteSeconds.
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
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Group name card first, then nickname, then the user ID
        val name = item.nameCard?.takeIf { it.isNotBlank() } ?: item.nickName?.takeIf { it.isNotBlank() } ?: item.userID
        // Cached across recompositions and rebuilt only when a listed key changes.
        val muteUser: () -> Unit = remember(coroutineScope, groupId, item, name, context, onBack) {
            {
                // The result arrives through the callback, not on return, so the state updates
                // below happen later than the tap.
                V2TIMManager.getGroupManager().muteGroupMember(groupId, item.userID, muteSeconds, object : V2TIMCallback {
                    override fun onSuccess() {
                        // A zero duration is reported as lifting the mute, not as a mute.
                        messageState.value = if (muteSeconds == 0) "已解除禁言" else "已禁言 $name"
                        // The add-mute panel closes only on success. An error keeps it open with
                        // the failure text.
                        showAddMuteState.value = false
                    }

                    override fun onError(code: Int, desc: String?) {
                        // desc may be null and is then printed as "null".
                        messageState.value = "禁言失败：$code $desc"
                    }
                })
            }
        }
        Text(
            text = name,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = muteUser)
                .padding(vertical = 12.dp)
        )
    }
}
