/*
 * Wraps a private SharedPreferences file named app_prefs so each setting reads and writes as a
 * plain Kotlin property. Unwritten keys fall back to defaults: false for privacy and teen mode,
 * true for both notification switches, and an empty string for the PIN and phone. Setters use
 * apply(), which queues the disk write asynchronously while later reads on this instance already
 * see the new value.
 */
package com.altevio.gcloud.tim.push.appdev.data.local

import android.content.Context

class LinLanAppPrefs(context: Context) {
    /**
     * Uses the application context, so holding this object does not keep an Activity alive.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    var privacyAccepted: Boolean
        get() = prefs.getBoolean(KEY_PRIVACY, false)
        set(value) = prefs.edit().putBoolean(KEY_PRIVACY, value).apply()

    var teenModeEnabled: Boolean
        get() = prefs.getBoolean(KEY_TEEN, false)
        set(value) = prefs.edit().putBoolean(KEY_TEEN, value).apply()

    var teenModePin: String
        get() = prefs.getString(KEY_TEEN_PIN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TEEN_PIN, value).apply()

    var messageNotifyEnabled: Boolean
        get() = prefs.getBoolean(KEY_NOTIFY, true)
        set(value) = prefs.edit().putBoolean(KEY_NOTIFY, value).apply()

    var soundNotifyEnabled: Boolean
        get() = prefs.getBoolean(KEY_SOUND, true)
        set(value) = prefs.edit().putBoolean(KEY_SOUND, value).apply()

    var accountPhone: String
        get() = prefs.getString(KEY_ACCOUNT_PHONE, "") ?: ""
        set(value) { prefs.edit().putString(KEY_ACCOUNT_PHONE, value).apply() }

    companion object {
        private const val KEY_PRIVACY = "privacy_accepted"
        private const val KEY_TEEN = "teen_mode"
        private const val KEY_TEEN_PIN = "teen_pin"
        private const val KEY_NOTIFY = "msg_notify"
        private const val KEY_SOUND = "sound_notify"
        private const val KEY_ACCOUNT_PHONE = "account_phone"
    }
}
