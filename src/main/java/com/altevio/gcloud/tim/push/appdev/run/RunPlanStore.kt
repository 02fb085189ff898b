/*
 * Persists each owner's plans as one JSON string in private SharedPreferences, keyed by the
 * SHA-256 hex of the owner. A missing key loads as an empty list. save validates, writes with
 * commit and throws if the write fails.
 */
package com.altevio.gcloud.tim.push.appdev.run

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

class RunPlanStore(context: Context, owner: String) {
    private val prefs: SharedPreferences = context.getSharedPreferences("run_calendar_plans", Context.MODE_PRIVATE)
    private val key = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray())
        .joinToString("") { "%02x".format(it) }

    init { require(owner.isNotBlank()) }

    fun load(): List<RunPlan> = PlanRules.decode(prefs.getString(key, "[]") ?: "[]")

    fun save(plans: List<RunPlan>) {
        check(prefs.edit().putString(key, PlanRules.encode(plans)).commit()) { "保存失败，请检查手机存储空间" }
    }
}
