/*
 * Holds fixed Compose slot content (button labels, dialog titles, icons and an empty-list row) as
 * top-level lambda values. Callers can then pass the same instance each time instead of building a
 * new lambda during composition. The receiver type decides which slot each value fits. Colors come
 * from the shared LinkBlue, DangerRed and SecondaryGray values.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches content slots typed as RowScope lambdas, such as the content of
 * Material3 buttons.
 */
internal val closeAddMuteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "关闭")
}
internal val addMuteMemberTitle: @Composable () -> Unit = {
    Text(text = "添加禁言成员")
}
internal val closeAdminsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "关闭")
}
internal val setAdminTitle: @Composable () -> Unit = {
    Text(text = "设置管理员")
}
internal val unmuteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "解除", color = LinkBlue)
}
internal val removeMemberLabel: @Composable RowScope.() -> Unit = {
    Text(text = "移出", color = DangerRed)
}
/**
 * The four cancel labels in this file show the same text but are separate values, so editing one
 * leaves the others unchanged.
 */
internal val cancelKickLabel: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
}
internal val kickMemberTitle: @Composable () -> Unit = {
    Text(text = "移出群聊")
}
/**
 * The second argument is the icon's content description, which accessibility services read aloud.
 */
internal val moreIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, "更多", tint = SecondaryGray)
}
internal val kickMenuText: @Composable () -> Unit = {
    Text(text = "移出群聊", color = DangerRed)
}
internal val inviteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "邀请")
}
internal val cancelInviteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
}
internal val inviteFriendsTitle: @Composable () -> Unit = {
    Text(text = "邀请好友入群")
}
/**
 * The LazyItemScope receiver lets this be passed straight as an item block inside a lazy list.
 */
internal val noContactsText: @Composable LazyItemScope.() -> Unit = {
    Text(text = "暂无联系人可选", color = SecondaryGray)
}
internal val confirmEditLabel: @Composable RowScope.() -> Unit = {
    Text(text = "确定")
}
internal val cancelEditLabel: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
}
internal val inputHintLabel: @Composable () -> Unit = {
    Text(text = "请输入")
}
internal val confirmDangerLabel: @Composable RowScope.() -> Unit = {
    Text(text = "确定", color = DangerRed)
}
internal val cancelQuitLabel: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
}
internal val reportGroupLabel: @Composable RowScope.() -> Unit = {
    Text(text = "举报", color = LinkBlue)
}
/**
 * The AutoMirrored arrow flips direction in right-to-left layouts.
 */
internal val groupBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = LinkBlue)
}
