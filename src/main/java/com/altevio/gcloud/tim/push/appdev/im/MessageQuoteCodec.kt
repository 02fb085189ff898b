/*
 * Reads and writes JSON that attaches a quote of another message, in two parallel shapes under the
 * keys messageReply and atomicx_quote_v1. encode writes both shapes from the same values. decode
 * tries messageReply first and falls back to atomicx_quote_v1, passing each payload through parse,
 * which builds a MessageQuote whose line is "sender: abstract".
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMMessage
import org.json.JSONObject

/**
 * 解析与生成消息引用结构（messageReply / atomicx_quote_v1）。
 */
object MessageQuoteCodec {

    fun decode(raw: String?): MessageQuote? {
        if (raw.isNullOrBlank()) return null
        // Malformed JSON yields null instead of an exception.
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        parse(
            payload = root.optJSONObject("messageReply"),
            idKey = "messageID",
            senderKey = "messageSender",
            abstractKey = "messageAbstract",
        )?.let { return it }
        parse(
            payload = root.optJSONObject("atomicx_quote_v1"),
            idKey = "msgID",
            senderKey = "msgSender",
            abstractKey = "msgAbstract",
        )?.let { return it }
        return null
    }

    /**
     * Only real string values count; numbers, nulls and missing keys all become an empty string.
     */
    private fun str(obj: JSONObject, key: String): String =
        (obj.opt(key) as? String)?.trim().orEmpty()

    private fun parse(
        payload: JSONObject?,
        idKey: String,
        senderKey: String,
        abstractKey: String,
    ): MessageQuote? {
        payload ?: return null
        val id = str(payload, idKey)
        // A payload without an id is rejected so decode can fall through to the other shape.
        if (id.isBlank()) return null
        val sender = str(payload, senderKey)
        // 摘要为空时按消息类型给出占位文字
        val abstract = str(payload, abstractKey).ifBlank {
            // Both shapes store the type under messageType; optInt reads a missing key as 0.
            when (payload.optInt("messageType")) {
                V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> "[图片]"
                V2TIMMessage.V2TIM_ELEM_TYPE_SOUND -> "[语音]"
                V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> "[视频]"
                V2TIMMessage.V2TIM_ELEM_TYPE_FILE -> "[文件]"
                V2TIMMessage.V2TIM_ELEM_TYPE_LOCATION -> "[位置]"
                V2TIMMessage.V2TIM_ELEM_TYPE_FACE -> "[表情]"
                V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS -> "[群提示]"
                V2TIMMessage.V2TIM_ELEM_TYPE_MERGER -> "[聊天记录]"
                else -> "[消息]"
            }
        }
        // Example: sender u1 with a blank abstract and type V2TIM_ELEM_TYPE_IMAGE gives "u1:
        // [图片]"; with no sender the line is just the abstract.
        val line = if (sender.isNotBlank()) "$sender: $abstract" else abstract
        return MessageQuote(quotedMsgId = id, displayLine = line)
    }

    fun encode(
        id: String,
        sender: String,
        summary: String,
        type: Int,
        sequence: Long = 0L,
        time: Long = 0L,
    ): String {
        // An empty object carries neither key, so decode turns it into null.
        if (id.isBlank()) return "{}"
        // Both shapes get the same id, sender, summary and type; only messageReply adds sequence,
        // time and version 1, and decode prefers it, so a round trip reads that copy.
        return JSONObject()
            .put(
                "atomicx_quote_v1",
                JSONObject()
                    .put("msgID", id)
                    .put("msgSender", sender)
                    .put("msgAbstract", summary)
                    .put("messageType", type),
            )
            .put(
                "messageReply",
                JSONObject()
                    .put("messageID", id)
                    .put("messageSender", sender)
                    .put("messageAbstract", summary)
                    .put("messageType", type)
                    .put("messageSequence", sequence)
                    .put("messageTime", time)
                    .put("version", 1),
            )
            .toString()
    }
}
