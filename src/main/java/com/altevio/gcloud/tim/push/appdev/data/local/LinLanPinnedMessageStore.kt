/*
 * Keeps pinned messages in a private SharedPreferences file, storing one JSON array string under
 * each conversation ID key. Every change reads the current list through list(), edits a copy and
 * writes the whole array back through persist(). persist() also increments the changed counter, so
 * observers collecting it know to call list() again.
 */
package com.altevio.gcloud.tim.push.appdev.data.local

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地消息置顶存储。
 * 置顶项仅保存消息 ID、摘要与发送者，按会话 ID 存为 JSON 数组。
 */
class LinLanPinnedMessageStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("pinned_messages", Context.MODE_PRIVATE)

    // 任一会话的置顶变更都会递增该计数。
    private val _changed = MutableStateFlow(0)
    val changed: StateFlow<Int> = _changed.asStateFlow()

    fun list(conversationId: String): List<PinnedMessage> {
        // A missing key returns an empty list. Malformed JSON also ends in an empty list through
        // getOrDefault.
        val raw = prefs.getString(conversationId, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    val msgId = obj.optString("msgId")
                    // Entries that are not objects, or that have a blank or missing msgId, are
                    // skipped one by one instead of failing the whole read.
                    if (msgId.isBlank()) continue
                    add(
                        PinnedMessage(
                            msgId = msgId,
                            summary = obj.optString("summary"),
                            sender = obj.optString("sender"),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /** 置顶（去重，最新置顶在最前）。 */
    fun add(conversationId: String, pin: PinnedMessage) {
        val items = list(conversationId).toMutableList()
        // An ID that is already pinned returns without writing, so the counter stays the same and
        // the existing entry keeps its position.
        if (items.any { it.msgId == pin.msgId }) return
        items.add(0, pin)
        persist(conversationId, items)
    }

    fun remove(conversationId: String, msgId: String) {
        // Removing an absent ID still persists and bumps the counter. Removing the last pin stores
        // "[]" instead of deleting the key.
        val items = list(conversationId).filterNot { it.msgId == msgId }
        persist(conversationId, items)
    }

    fun isPinned(conversationId: String, msgId: String): Boolean =
        list(conversationId).any { it.msgId == msgId }

    private fun persist(conversationId: String, items: List<PinnedMessage>) {
        val array = JSONArray()
        items.forEach { pin ->
            array.put(
                JSONObject()
                    .put("msgId", pin.msgId)
                    .put("summary", pin.summary)
                    .put("sender", pin.sender),
            )
        }
        prefs.edit().putString(conversationId, array.toString()).apply()
        // The counter goes up once per persist, so a first add emits 1 and a following remove
        // emits 2. StateFlow drops equal values, so this increment is what makes each write
        // visible to collectors.
        _changed.value = _changed.value + 1
    }
}
