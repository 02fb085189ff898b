/*
 * Renders one friend row inside a lazy list. The row looks up the friend at the given index, picks
 * a display name, and shows an avatar and that name in a rounded card. A tap calls onOpenChat
 * through a FriendChatClick, and a long press calls onOpenFriendDetail through a
 * FriendDetailClick. Both handlers are kept across recompositions by remember.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altevio.gcloud.tim.push.appdev.ui.theme.MintCard
import com.altevio.gcloud.tim.push.appdev.ui.theme.MintTitle
import com.tencent.imsdk.v2.V2TIMFriendInfo

@Composable
fun LazyItemScope.ContactTabFriendItem(
    index: Int,
    items: List<Any?>,
    onOpenFriendDetail: (String, String) -> Unit,
    onOpenChat: (String, String, Boolean) -> Unit,
) {
    // The element at index must be a V2TIMFriendInfo; any other type, including null, makes this
    // cast throw.
    val friend = items[index] as V2TIMFriendInfo
    // The name falls back in order: a non-blank remark, then the profile nickname, then the user
    // ID. For example, a remark of only spaces is skipped, so the nickname shows.
    val name = friend.friendRemark.takeIf { !it.isNullOrBlank() }
        ?: friend.userProfile?.nickName
        ?: friend.userID
    val avatar = friend.userProfile?.faceUrl
    // Keying remember on friend, name and the callback keeps the same handler instance until one
    // of them changes.
    val onDetailClick = remember(friend, name, onOpenFriendDetail) {
        FriendDetailClick(onOpenFriendDetail, friend, name)
    }
    val onChatClick = remember(friend, name, onOpenChat) {
        FriendChatClick(onOpenChat, friend, name)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MintCard)
            .combinedClickable(
                onClick = onChatClick,
                onLongClick = onDetailClick,
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        com.altevio.gcloud.tim.push.appdev.ui.common.LinLanAvatar(avatar, name!!, 44.dp)
        Text(
            text = name,
            modifier = Modifier.padding(start = 12.dp),
            color = MintTitle,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
