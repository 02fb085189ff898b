package com.altevio.gcloud.tim.push.appdev.run

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * A finished run as a chat card carries it: the figures as shown, the route's shape (projected,
 * no coordinates) and, only if the sender allows it, the start and end positions.
 */
data class RunShare(
    val distance: String,
    val duration: String,
    val pace: String,
    val route: List<RoutePosition>,
    val startedAt: Long,
    val start: RunLocation?,
    val end: RunLocation?,
    val summary: String,
) {
    fun toJson(): String = JSONObject().put("type", TYPE).put("distance", distance).put("duration", duration)
        .put("pace", pace).put("startedAt", startedAt).put("summary", summary)
        .put("route", JSONArray().apply { route.forEach { put(JSONArray().put(it.x.toDouble()).put(it.y.toDouble()).put(it.segment)) } })
        .apply { start?.let { put("start", JSONArray().put(it.latitude).put(it.longitude)) } }
        .apply { end?.let { put("end", JSONArray().put(it.latitude).put(it.longitude)) } }
        .toString()

    companion object {
        const val TYPE = "run_card"

        fun from(session: RunSession, includeShape: Boolean, includeLocationPoints: Boolean = false): RunShare {
            // Seconds per kilometre; under 10 m there is no meaningful pace.
            val pace = if (session.distanceMeters < 10.0) "—" else (session.durationSeconds * 1000 / session.distanceMeters).toLong()
                .let { String.format(Locale.US, "%d′%02d″/公里", it / 60, it % 60) }
            val s = session.durationSeconds
            return RunShare(
                String.format(Locale.US, "%.2f 公里", session.distanceMeters / 1000.0),
                String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60),
                pace,
                if (includeShape) RouteProjection.project(session.points) else emptyList(),
                session.startedAt,
                session.points.firstOrNull()?.takeIf { includeLocationPoints }?.let { RunLocation(it.latitude, it.longitude) },
                session.points.lastOrNull()?.takeIf { includeLocationPoints }?.let { RunLocation(it.latitude, it.longitude) },
                session.summary,
            )
        }

        /** The card in a custom message's data, or null when the data is something else. */
        fun parse(raw: String?): RunShare? = runCatching {
            val o = JSONObject(raw ?: return null)
            if (o.optString("type") != TYPE) return null
            fun location(key: String) = o.optJSONArray(key)?.let { RunLocation(it.getDouble(0), it.getDouble(1)) }
            val route = o.getJSONArray("route")
            RunShare(o.getString("distance"), o.getString("duration"), o.getString("pace"),
                List(route.length()) { route.getJSONArray(it).let { p -> RoutePosition(p.getDouble(0).toFloat(), p.getDouble(1).toFloat(), p.getInt(2)) } },
                o.getLong("startedAt"), location("start"), location("end"), o.getString("summary"))
        }.getOrNull()
    }
}
