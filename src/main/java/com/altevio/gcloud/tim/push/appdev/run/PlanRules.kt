/*
 * Checks, links and serializes run plans. Days are yyyy-MM-dd strings in the default time zone.
 * link attaches a finished record to the plan for its start day, and progress compares that record
 * with the target. The JSON round trip validates every plan in both directions and rejects
 * duplicate ids on read.
 */
package com.altevio.gcloud.tim.push.appdev.run

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object PlanRules {
    fun day(time: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(time))

    fun calendar(day: String): Calendar {
        // The regex demands exactly four-two-two digits with nothing after them, and non-lenient
        // parsing then rejects impossible values such as month 13.
        require(day.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) { "日期格式应为 yyyy-MM-dd" }
        val date = requireNotNull(
            SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .apply { isLenient = false }
                .parse(day)
        )
        return Calendar.getInstance().apply { time = date }
    }

    fun validate(plan: RunPlan) {
        require(plan.id.isNotBlank())
        calendar(plan.day)
        require(plan.activity in listOf("跑步", "步行"))
        require(plan.unit in listOf("公里", "分钟"))
        require(plan.target.isFinite() && plan.target > 0.0 && plan.target <=
            if (plan.unit == "公里") 200 else 1440) { "请输入有效目标：距离不超过 200 公里，时长不超过 1440 分钟" }
        require(plan.note.length <= 200)
    }

    fun link(plans: List<RunPlan>, plan: RunPlan, record: RunSession): RunPlan {
        require(!record.active && record.points.isNotEmpty() && record.durationSeconds > 0) { "请选择已保存的有效运动记录" }
        require(day(record.startedAt) == plan.day) { "请选择计划当天的运动记录" }
        // The record's startedAt becomes the plan's recordId, so one record can back only one
        // plan; relinking the same plan still passes.
        require(plans.none { it.id != plan.id && it.recordId == record.startedAt }) { "这条运动记录已关联其他计划" }
        return plan.copy(recordId = record.startedAt)
    }

    /**
     * A 5 kilometre target with 4000 m recorded gives 4 / 5 = 0.8; the ratio is not capped at 1,
     * and a missing record gives 0.
     */
    fun progress(plan: RunPlan, record: RunSession?): Double = record?.let {
        val value = if (plan.unit == "公里") it.distanceMeters / 1000.0 else it.durationSeconds / 60.0
        value / plan.target
    } ?: 0.0

    fun encode(plans: List<RunPlan>): String = JSONArray().apply {
        plans.forEach {
            // Validating first keeps NaN or infinite targets away from JSONObject.put, which
            // throws on them; a null recordId leaves out the record key.
            validate(it)
            put(JSONObject().put("id", it.id).put("day", it.day).put("activity", it.activity)
                .put("unit", it.unit).put("target", it.target).put("note", it.note).put("record", it.recordId))
        }
    }.toString()

    fun decode(raw: String): List<RunPlan> = JSONArray(raw).let { array ->
        List(array.length()) { index ->
            array.getJSONObject(index).let {
                RunPlan(
                    it.getString("id"), it.getString("day"), it.getString("activity"), it.getString("unit"),
                    it.getDouble("target"), it.optString("note"),
                    if (it.has("record") && !it.isNull("record")) it.getLong("record") else null
                ).also(PlanRules::validate)
            }
        }
    }.also { require(it.map { plan -> plan.id }.distinct().size == it.size) }
}
