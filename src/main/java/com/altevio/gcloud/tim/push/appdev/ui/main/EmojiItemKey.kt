package com.altevio.gcloud.tim.push.appdev.ui.main

import com.altevio.gcloud.tim.push.appdev.im.LinLanEmojiCatalog

/** 按索引取出 item，再交给 key 计算 */
internal fun emojiItemKey(
    key: (LinLanEmojiCatalog.Item) -> Any,
    items: List<LinLanEmojiCatalog.Item>,
): (Int) -> Any = { index -> key(items[index]) }
