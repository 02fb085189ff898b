/*
 * Builds and reads quote data kept in a message's cloudCustomData, with MessageQuoteCodec handling
 * the format.
 */
package com.altevio.gcloud.tim.push.appdev.im

import com.tencent.imsdk.v2.V2TIMMessage

/**
 * 引用消息：发送时写入 cloudCustomData。
 */
object LinLanQuoteHelper {
    fun resolveQuote(message: V2TIMMessage): MessageQuote? =
        MessageQuoteCodec.decode(message.cloudCustomData)

    /**
     * A missing msgID is stored as an empty id, and the summary comes from
     * LinLanImManager.messagePreview.
     */
    fun embedQuoteCloudCustomData(quoted: V2TIMMessage, senderName: String): String =
        MessageQuoteCodec.encode(
            id = quoted.msgID ?: "",
            sender = senderName,
            summary = LinLanImManager.messagePreview(quoted),
            type = quoted.elemType,
            sequence = quoted.seq,
            time = quoted.timestamp,
        )

    /**
     * Blank or whitespace-only names fall through in order: name card, friend remark, nickname,
     * then raw sender or userID, else a fixed placeholder.
     */
    fun senderName(message: V2TIMMessage): String =
        message.nameCard?.trim()?.takeIf { it.isNotEmpty() }
            ?: message.friendRemark?.trim()?.takeIf { it.isNotEmpty() }
            ?: message.nickName?.trim()?.takeIf { it.isNotEmpty() }
            ?: message.sender
            ?: message.userID
            ?: "未知"
}
