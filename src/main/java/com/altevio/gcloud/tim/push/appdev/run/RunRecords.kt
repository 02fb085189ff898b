/*
 * Stores run sessions as JSON files in app-private storage, one directory per owner string. encode
 * and decode convert a RunSession to and from JSON, with each point written as an array of
 * latitude, longitude, time and segment. active, paused and message are not written, so decoded
 * sessions take their defaults for these. save writes either draft.json or a file named after
 * startedAt, and list and draft read those files back.
 */
package com.altevio.gcloud.tim.push.appdev.run

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object RunRecords {
    // Each owner gets its own directory, named by the SHA-256 hex digest of the owner id.
    private fun folder(context: Context, owner: String): File {
        val bytes = owner.toByteArray()
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each digest byte becomes two lowercase hex digits, so the directory name is 64
        // characters.
        val ownerHash = digest.joinToString("") { "%02x".format(it) }
        // Runs on every call, so save, list and draft all find the directory already created.
        return File(context.filesDir, "run_records/$ownerHash").apply { mkdirs() }
    }

    fun encode(run: RunSession): String {
        val points = JSONArray().apply {
            run.points.forEach { p ->
                put(JSONArray().put(p.latitude).put(p.longitude).put(p.time).put(p.segment))
            }
        }
        return JSONObject()
            .put("startedAt", run.startedAt)
            .put("durationSeconds", run.durationSeconds)
            .put("distanceMeters", run.distanceMeters)
            .put("segment", run.segment)
            .put("owner", run.owner)
            .put("points", points)
            .toString()
    }

    fun decode(raw: String): RunSession {
        val o = JSONObject(raw)
        val points = o.getJSONArray("points")
        // Records without segment or owner still decode, as 0 and "".
        return RunSession(
            startedAt = o.getLong("startedAt"),
            durationSeconds = o.getLong("durationSeconds"),
            distanceMeters = o.getDouble("distanceMeters"),
            segment = o.optInt("segment"),
            owner = o.optString("owner"),
            points = (0 until points.length()).map {
                val p = points.getJSONArray(it)
                TrackPoint(p.getDouble(0), p.getDouble(1), p.getLong(2), p.optInt(3))
            },
        )
    }

    /**
     * The lock is on RunRecords, so two saves cannot interleave; list and draft do not take it.
     */
    @Synchronized
    fun save(context: Context, run: RunSession, draft: Boolean = false) {
        // Two final runs with the same startedAt write to the same file, and the later save
        // replaces the earlier one.
        val file = File(folder(context, run.owner), if (draft) "draft.json" else "${run.startedAt}.json")
        val atomic = AtomicFile(file)
        val out = atomic.startWrite()
        // failWrite drops the partial write and leaves the previous file in place, then the error
        // is rethrown.
        try { out.write(encode(run).toByteArray()); atomic.finishWrite(out) } catch (e: Exception) { atomic.failWrite(out); throw e }
        // The draft is deleted only after the final record is committed, so a failed save leaves
        // the draft in place.
        if (!draft) AtomicFile(File(folder(context, run.owner), "draft.json")).delete()
    }
    /**
     * Files that fail to parse are skipped silently, and the results are sorted newest first.
     */
    fun list(context: Context, owner: String, includeDraft: Boolean = true): List<RunSession> =
        folder(context, owner).listFiles().orEmpty()
            .filter { it.extension == "json" && (includeDraft || it.name != "draft.json") }
            .mapNotNull { runCatching { decode(it.readText()) }.getOrNull() }
            .sortedByDescending { it.startedAt }
    fun draft(context: Context, owner: String): RunSession? =
        runCatching { decode(File(folder(context, owner), "draft.json").readText()) }.getOrNull()
}
