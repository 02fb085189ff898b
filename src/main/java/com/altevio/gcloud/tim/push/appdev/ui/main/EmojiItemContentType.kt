package com.altevio.gcloud.tim.push.appdev.ui.main

import com.altevio.gcloud.tim.push.appdev.im.LinLanEmojiCatalog

/** 按索引取出 item，再交给 contentType 计算 */
internal fun emojiItemContentType(
    contentType: (LinLanEmojiCatalog.Item) -> Any,
    items: List<LinLanEmojiCatalog.Item>,
): (Int) -> Any = { index -> contentType(items[index]) }
