/*
 * Holds one dated plan with its activity, unit, target, note and the startedAt of a linked record.
 */
package com.altevio.gcloud.tim.push.appdev.run

import java.util.UUID

data class RunPlan(val id: String = UUID.randomUUID().toString(), val day: String, val activity: String = "跑步",
    val unit: String = "公里", val target: Double, val note: String = "", val recordId: Long? = null)
