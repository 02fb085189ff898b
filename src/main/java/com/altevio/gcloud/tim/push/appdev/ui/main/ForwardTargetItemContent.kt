/*
 * Draws one row of a list of forward targets, chosen by index from items. The row holds a
 * selection circle (multi-select only), a round avatar and the title, and a thin divider follows
 * it. Taps go to a remembered ForwardTargetClick, which either toggles the selection or reports
 * the pick. The selection state lives in selectedKeys, a snapshot list, so a row redraws when its
 * key is added or removed.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Built once with the shared list and state, then invoked once per index as item content.
 */
class ForwardTargetItemContent(
    private val items: List<ForwardTarget>,
    private val selectedKeys: SnapshotStateList<String>,
    private val multiSelect: Boolean,
    private val onPicked: (receiver: String?, groupId: String?, title: String) -> Unit,
    private val sending: MutableState<Boolean>,
    private val linkBlue: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; any other value throws IndexOutOfBoundsException.
        val item = items[index]
        // This read happens during composition, so any change to selectedKeys makes this row
        // recompose.
        val selected = selectedKeys.contains(item.key)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .clickable(
                    enabled = true,
                    onClick = remember(multiSelect, item, onPicked) {
                        ForwardTargetClick(multiSelect, item, onPicked, selectedKeys, sending)
                    },
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In single-select mode the indicator and its spacer are left out, so the row starts
            // with the avatar.
            if (multiSelect) {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(if (selected) linkBlue else Color.Transparent)
                        .border(
                            1.5.dp,
                            if (selected) linkBlue else Color(0xFFC7C7CC),
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    if (selected) {
                        Icon(
                            Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = Color.White,
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
            }
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFD0E8FF)),
                contentAlignment = Alignment.Center,
            ) {
                // If faceUrl is null, empty or whitespace only, the avatar shows the first
                // character of the title instead; an empty title gives empty text.
                if (item.faceUrl.isNullOrBlank()) {
                    Text(
                        item.title.take(1),
                        color = linkBlue,
                        fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    // The image is cropped to fill the 44dp circle clipped above.
                    AsyncImage(
                        model = item.faceUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // The weight makes the title take whatever width is left after the indicator and
            // avatar.
            Text(item.title, fontSize = 16.sp, modifier = Modifier.weight(1f))
        }
        // The divider follows every row, including the last one.
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFE5E5EA))
    }
}
