/*
 * Models an RTC call signal carried inside IM messages, writing it as a JSON object and reading it
 * back from several places in a V2TIM message. parseFromMessage sends each candidate string
 * through parse. parse first calls unwrapJsonObject to dig through nested "data" JSON, then
 * accepts either the tagged businessID form or a bare roomId/mediaType form. When only the SDK
 * signaling info yields a payload, its action type overrides the parsed action through
 * actionFromSignalingInfo. displayText and formatClock turn a payload into chat preview text.
 */
package com.altevio.gcloud.tim.push.appdev.rtc

import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSignalingInfo
import org.json.JSONObject

/**
 * RTC 呼叫信令。
 */
data class LinLanRtcSignalingPayload(
    val action: LinLanRtcSignalingAction,
    val mediaType: LinLanRtcCallMediaType,
    val roomId: String,
    val peerName: String? = null,
    val peerAvatar: String? = null,
    val durationSec: Int? = null,
    val businessId: String = BUSINESS,
    val version: Int = CURRENT_VERSION,
) {
    /**
     * Blank peerName and peerAvatar and a null durationSec are left out. parse reads missing or
     * blank strings back as null, so these values survive a round trip. The key is "businessID"
     * with a capital ID, which is what parse and unwrapJsonObject check.
     */
    fun toJson(): String = JSONObject().apply {
        put("businessID", businessId)
        put("action", action.raw)
        put("version", version)
        put("mediaType", mediaType.value)
        put("roomId", roomId)
        if (!peerName.isNullOrBlank()) put("peerName", peerName)
        if (!peerAvatar.isNullOrBlank()) put("peerAvatar", peerAvatar)
        if (durationSec != null) put("durationSec", durationSec)
    }.toString()

    /** 通话预览文案 */
    fun displayText(isSelf: Boolean): String {
        // Any media type other than VIDEO is labeled as voice.
        val mediaLabel = if (mediaType == LinLanRtcCallMediaType.VIDEO) "视频" else "语音"
        return when (action) {
            LinLanRtcSignalingAction.INVITE -> if (isSelf) "[发起${mediaLabel}通话]" else "[${mediaLabel}通话]"
            LinLanRtcSignalingAction.ACCEPT -> "[已接听]"
            LinLanRtcSignalingAction.REJECT -> if (isSelf) "[已拒绝]" else "[对方已拒绝]"
            LinLanRtcSignalingAction.CANCEL -> if (isSelf) "[已取消]" else "[对方已取消]"
            LinLanRtcSignalingAction.NO_RESPONSE -> if (isSelf) "[对方无应答]" else "[未接听]"
            LinLanRtcSignalingAction.HANGUP -> {
                // A HANGUP with a missing, zero or negative duration shows the generic call-ended
                // label instead of a clock. For example, durationSec 125 gives "通话时长 02:05".
                val sec = durationSec ?: 0
                if (sec > 0) "通话时长 ${formatClock(sec)}" else "[${mediaLabel}通话结束]"
            }
        }
    }

    companion object {
        const val BUSINESS = "rtc_call_v1"
        const val CURRENT_VERSION = 1

        /** mm:ss */
        fun formatClock(sec: Int): String {
            // Negative input is clamped to 0 and shows 00:00. Minutes are not rolled into hours,
            // so 3700 seconds shows 61:40.
            val s = sec.coerceAtLeast(0)
            val m = s / 60
            val r = s % 60
            return "%02d:%02d".format(m, r)
        }

        /** 聊天气泡中隐藏 invite/accept */
        fun shouldHideInChat(payload: LinLanRtcSignalingPayload): Boolean =
            payload.action == LinLanRtcSignalingAction.INVITE ||
                payload.action == LinLanRtcSignalingAction.ACCEPT

        /**
         * Returns null for null or blank input. It also returns null for JSON that fails to parse,
         * because runCatching swallows the exception. An object with neither the business ID nor
         * both roomId and mediaType gives null as well.
         */
        fun parse(json: String?): LinLanRtcSignalingPayload? {
            if (json.isNullOrBlank()) return null
            return runCatching {
                val obj = unwrapJsonObject(json) ?: return null
                // In the tagged form, each field falls back on its own. A missing version becomes
                // 1, a missing mediaType becomes 1, and a missing roomId becomes an empty string.
                // durationSec is null only when the key is absent; a present but non-numeric value
                // becomes 0.
                val businessId = obj.optString("businessID")
                if (businessId == BUSINESS) {
                    return LinLanRtcSignalingPayload(
                        businessId = businessId,
                        action = LinLanRtcSignalingAction.from(obj.optString("action")),
                        version = obj.optInt("version", 1),
                        mediaType = LinLanRtcCallMediaType.from(obj.optInt("mediaType", 1)),
                        roomId = obj.optString("roomId"),
                        peerName = obj.optString("peerName").takeIf { it.isNotBlank() },
                        peerAvatar = obj.optString("peerAvatar").takeIf { it.isNotBlank() },
                        durationSec = if (obj.has("durationSec")) obj.optInt("durationSec") else null,
                    )
                }
                // 兼容无 businessID、仅含 roomId/mediaType 的格式
                if (obj.has("roomId") && obj.has("mediaType")) {
                    // The untagged form defaults a missing or blank action to INVITE and ignores
                    // durationSec. businessId and version take the class defaults, so toJson
                    // re-emits the tagged form.
                    return LinLanRtcSignalingPayload(
                        action = LinLanRtcSignalingAction.from(obj.optString("action").ifBlank { LinLanRtcSignalingAction.INVITE.raw }),
                        mediaType = LinLanRtcCallMediaType.from(obj.optInt("mediaType", 1)),
                        roomId = obj.optString("roomId"),
                        peerName = obj.optString("peerName").takeIf { it.isNotBlank() },
                        peerAvatar = obj.optString("peerAvatar").takeIf { it.isNotBlank() },
                    )
                }
                null
            }.getOrNull()
        }

        /**
         * 从消息提取呼叫信令。
         *
         * 依次尝试自定义消息的 data、description、extension，最后回退到 IM 信令信息。
         */
        fun parseFromMessage(msg: V2TIMMessage): LinLanRtcSignalingPayload? {
            // The first candidate that parses wins. The extension is checked at runtime as either
            // a String or a ByteArray.
            msg.customElem?.let { custom ->
                parse(custom.data?.let { String(it, Charsets.UTF_8) })?.let { return it }
                parse(custom.description)?.let { return it }
                (custom.extension as? String)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { parse(it) }
                    ?.let { return it }
                (custom.extension as? ByteArray)
                    ?.let { String(it, Charsets.UTF_8) }
                    ?.takeIf { it.isNotBlank() }
                    ?.let { parse(it) }
                    ?.let { return it }
            }
            // If the signaling manager throws, the message is treated as having no signaling info.
            val info = runCatching { V2TIMManager.getSignalingManager().getSignalingInfo(msg) }.getOrNull()
            if (info != null) {
                parse(info.data)?.let { payload ->
                    return payload.copy(action = actionFromSignalingInfo(info, payload.action))
                }
                // Even without a JSON payload, a non-blank invite ID or a positive action type
                // still produces a payload. It uses AUDIO and an empty roomId, since the signaling
                // info provides neither.
                if (!info.inviteID.isNullOrBlank() || info.actionType > 0) {
                    return LinLanRtcSignalingPayload(
                        action = actionFromSignalingInfo(info, LinLanRtcSignalingAction.INVITE),
                        mediaType = LinLanRtcCallMediaType.AUDIO,
                        roomId = "",
                    )
                }
            }
            return null
        }


        /** 信令可能嵌套在 data 字段的 JSON 字符串中 */
        private fun unwrapJsonObject(json: String): JSONObject? {
            val obj = JSONObject(json)
            // An object that already matches a form accepted by parse is returned at once, without
            // looking into its "data" field.
            if (obj.optString("businessID") == BUSINESS || (obj.has("roomId") && obj.has("mediaType"))) {
                return obj
            }
            val nestedData = obj.optString("data")
            if (nestedData.isNotBlank() && nestedData.trimStart().startsWith("{")) {
                // The nested string is unwrapped again, so nesting can repeat; the innermost object
                // is returned, and only invalid nested JSON falls back to the outer object.
                return runCatching { unwrapJsonObject(nestedData) }.getOrNull()
                    ?: obj
            }
            // An object without a JSON-looking "data" string is returned unchanged. parse then
            // rejects it if it matches neither form.
            return obj
        }

        /**
         * Maps the SDK action type onto the local action. Unknown types keep the fallback, which
         * is either the parsed JSON action or INVITE.
         */
        private fun actionFromSignalingInfo(
            info: V2TIMSignalingInfo,
            fallback: LinLanRtcSignalingAction,
        ): LinLanRtcSignalingAction = when (info.actionType) {
            V2TIMSignalingInfo.SIGNALING_ACTION_TYPE_INVITE -> LinLanRtcSignalingAction.INVITE
            V2TIMSignalingInfo.SIGNALING_ACTION_TYPE_CANCEL_INVITE -> LinLanRtcSignalingAction.CANCEL
            V2TIMSignalingInfo.SIGNALING_ACTION_TYPE_ACCEPT_INVITE -> LinLanRtcSignalingAction.ACCEPT
            V2TIMSignalingInfo.SIGNALING_ACTION_TYPE_REJECT_INVITE -> LinLanRtcSignalingAction.REJECT
            V2TIMSignalingInfo.SIGNALING_ACTION_TYPE_INVITE_TIMEOUT -> LinLanRtcSignalingAction.NO_RESPONSE
            else -> fallback
        }
    }
}
