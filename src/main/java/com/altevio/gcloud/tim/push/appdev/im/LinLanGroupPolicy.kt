/*
 * Reads and writes four on/off group settings that are stored as group attributes through
 * LinLanImManager. Each update call writes "1" or "0" under a single key. The readers take an
 * attribute map, such as the one fetchAll returns, and parse one key with isEnabled, so a missing
 * key falls back to that setting's default. Member profile access defaults to on, and the other
 * three settings default to off.
 */
package com.altevio.gcloud.tim.push.appdev.im

object LinLanGroupPolicy {
    const val MEMBER_PROFILE_ACCESS_KEY = "inner_attr_member_profile_access"
    const val MUTE_ADMIN_ALSO_KEY = "inner_attr_mute_admin_also"
    const val VOICE_CALL_KEY = "inner_attr_group_voice_call"
    const val VIDEO_CALL_KEY = "inner_attr_group_video_call"

    private const val ENABLED = "1"
    private const val DISABLED = "0"

    fun isMemberProfileAccessEnabled(attributes: Map<String, String>): Boolean {
        // Because the default is true, a group that never stored this attribute allows profile
        // access. A stored "0" or unrecognised text such as "no" turns it off.
        return isEnabled(attributes[MEMBER_PROFILE_ACCESS_KEY], defaultValue = true)
    }

    fun isMuteAdminAlsoEnabled(attributes: Map<String, String>): Boolean {
        return isEnabled(attributes[MUTE_ADMIN_ALSO_KEY], defaultValue = false)
    }

    fun isVoiceCallEnabled(attributes: Map<String, String>): Boolean {
        return isEnabled(attributes[VOICE_CALL_KEY], defaultValue = false)
    }

    fun isVideoCallEnabled(attributes: Map<String, String>): Boolean {
        return isEnabled(attributes[VIDEO_CALL_KEY], defaultValue = false)
    }

    /**
     * All four keys are requested in one call, and the returned map can feed every isXxxEnabled
     * check.
     */
    suspend fun fetchAll(groupId: String): Map<String, String> {
        return LinLanImManager.getGroupAttributes(
            groupId,
            listOf(
                MEMBER_PROFILE_ACCESS_KEY,
                MUTE_ADMIN_ALSO_KEY,
                VOICE_CALL_KEY,
                VIDEO_CALL_KEY,
            )
        )
    }

    suspend fun updateMemberProfileAccess(groupId: String, enabled: Boolean) {
        LinLanImManager.setGroupAttributes(groupId, mapOf(MEMBER_PROFILE_ACCESS_KEY to if (enabled) ENABLED else DISABLED))
    }

    suspend fun updateMuteAdminAlso(groupId: String, enabled: Boolean) {
        LinLanImManager.setGroupAttributes(groupId, mapOf(MUTE_ADMIN_ALSO_KEY to if (enabled) ENABLED else DISABLED))
    }

    suspend fun updateVoiceCallAccess(groupId: String, enabled: Boolean) {
        LinLanImManager.setGroupAttributes(groupId, mapOf(VOICE_CALL_KEY to if (enabled) ENABLED else DISABLED))
    }

    suspend fun updateVideoCallAccess(groupId: String, enabled: Boolean) {
        LinLanImManager.setGroupAttributes(groupId, mapOf(VIDEO_CALL_KEY to if (enabled) ENABLED else DISABLED))
    }

    /**
     * Only this key is requested, and it is parsed with the same default of true, so an absent
     * attribute returns true.
     */
    suspend fun fetchMemberProfileAccessEnabled(groupId: String): Boolean {
        return isMemberProfileAccessEnabled(
            LinLanImManager.getGroupAttributes(groupId, listOf(MEMBER_PROFILE_ACCESS_KEY))
        )
    }

    // Missing or blank values fall back to the default; "1", "true", "yes" and "on" count as enabled.
    private fun isEnabled(raw: String?, defaultValue: Boolean): Boolean {
        // For example, " ON " becomes "on" and counts as enabled, while null becomes "" and
        // returns the default.
        val value = raw?.trim()?.lowercase().orEmpty()
        if (value.isEmpty()) return defaultValue
        // Any other non-blank text, including "0" or "false", returns false even when the default
        // is true.
        return value == ENABLED || value == "true" || value == "yes" || value == "on"
    }
}
