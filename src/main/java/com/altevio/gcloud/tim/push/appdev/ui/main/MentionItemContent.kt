/*
 * Renders the mention candidate at a given index as a clickable column, followed by an indented
 * divider. The click action is a MentionSelectionAction built from the member and from the shared
 * input text, the name-to-user-id map and the dismissed flag, so selecting a row works on state
 * owned by the picker's caller. The all-members entry gets a blue, semibold label and a fixed hint
 * line. An ordinary member shows its display name, with its user id beneath.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altevio.gcloud.tim.push.appdev.ui.theme.LinLanInkSecondary
import com.altevio.gcloud.tim.push.appdev.ui.theme.MintTitle

// One row of the @-mention picker list.
class MentionItemContent(
    private val items: List<MentionMember>,
    private val input: MutableState<String>,
    private val mentionNameToUserId: MutableState<Map<String, String>>,
    private val mentionPickerDismissed: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items; otherwise this list lookup throws.
        val m = items[index]
        // remember(m) keeps one click action per member across recompositions and builds a new one
        // only when this row shows a different member.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                    onClick =
                        remember(m) { MentionSelectionAction(m, input, mentionNameToUserId, mentionPickerDismissed) },
                    )
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = if (m.isAtAll) "@全体成员" else "@${m.displayName}",
                color = if (m.isAtAll) QqBlue else MintTitle,
                fontSize = 16.sp,
                fontWeight = if (m.isAtAll) FontWeight.SemiBold else FontWeight.Normal,
            )
            // The second line shows the user id for an ordinary member and a fixed all-members
            // reminder hint for the @all entry.
            if (!m.isAtAll) {
                Text(
                    text = m.userId,
                    color = LinLanInkSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            } else {
                Text(
                    text = "提醒所有成员",
                    color = LinLanInkSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
        // The 16dp start padding lines the divider up with the row's horizontal text padding.
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            color = QqDivider,
            thickness = 0.5.dp,
        )
    }
}
