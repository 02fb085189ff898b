package com.altevio.gcloud.tim.push.appdev.ui.main

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.altevio.gcloud.tim.push.appdev.im.LinLanEmojiCatalog

/** 按索引取出 item，再交给 span 计算跨度 */
internal fun emojiItemSpan(
    span: (LazyGridItemSpanScope, LinLanEmojiCatalog.Item) -> GridItemSpan,
    items: List<LinLanEmojiCatalog.Item>,
): (LazyGridItemSpanScope, Int) -> GridItemSpan = { scope, index ->
    span(scope, items[index])
}
