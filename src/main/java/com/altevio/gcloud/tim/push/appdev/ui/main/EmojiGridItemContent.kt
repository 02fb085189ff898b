/*
 * Builds the cell content for a lazy emoji grid. Each index is looked up in items and drawn as a
 * 32dp image loaded from the item's asset path, using its tag as the content description. Tapping
 * the image runs EmojiInsertAction with the item and the shared input state.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.altevio.gcloud.tim.push.appdev.im.LinLanEmojiCatalog

internal fun emojiGridItemContent(
    items: List<LinLanEmojiCatalog.Item>,
    inputState: MutableState<String>,
): @Composable LazyGridItemScope.(Int) -> Unit =
    { index ->
        val item = items[index]
        val onClick = remember(item) { EmojiInsertAction(item, inputState) }
        AsyncImage(
            model = item.assetPath,
            contentDescription = item.tag,
            modifier = Modifier
                .padding(2.dp)
                .size(32.dp)
                .clickable(onClick = onClick),
        )
    }
