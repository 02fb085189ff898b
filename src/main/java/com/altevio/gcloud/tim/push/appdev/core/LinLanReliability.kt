/*
 * Pure helpers for a retry backoff table, a retry policy, a file-name sanitizer and a
 * de-duplicating merge with a size cap.
 */
package com.altevio.gcloud.tim.push.appdev.core

import java.io.IOException

object LinLanReliability {

    const val MAX_FORWARD_MESSAGES = 50

    /**
     * Negative attempts count as 0, so attempts 0, 1 and 2 give 250, 500 and 1000 ms, and 3 or
     * more give 2000 ms.
     */
    fun retryDelayMs(attempt: Int): Long = when (attempt.coerceAtLeast(0)) {
        0 -> 250L
        1 -> 500L
        2 -> 1_000L
        else -> 2_000L
    }

    fun shouldRetryRequest(method: String, attempt: Int, error: Throwable): Boolean {
        // Only attempt 0 passes, so a GET that fails with an IOException is retried at most once.
        if (attempt != 0) return false
        if (!method.equals("GET", ignoreCase = true)) return false
        return error is IOException
    }

    fun safeCacheName(raw: String, fallback: String = "file"): String {
        val base = raw.replace('\\', '/').substringAfterLast('/').trim()
        // For example, "C:\tmp\a b?.txt" becomes "a b?.txt" after the path is cut, then "a_b_.txt"
        // here.
        val clean = base.replace(Regex("""[^A-Za-z0-9._()\-\u4e00-\u9fa5]"""), "_")
            .trim('.', ' ')
            .take(120)
        return clean.ifBlank { fallback }
    }

    fun <T, K> appendDistinct(
        current: List<T>,
        incoming: List<T>,
        keyOf: (T) -> K,
        limit: Int = Int.MAX_VALUE
    ): List<T> {
        if (limit <= 0) return emptyList()
        val out = ArrayList<T>(minOf(limit, current.size + incoming.size))
        val seen = HashSet<K>(minOf(limit, current.size + incoming.size))
        for (item in current) {
            if (out.size >= limit) break
            // The first item seen for each key is kept, with current items placed before incoming
            // ones.
            if (seen.add(keyOf(item))) out += item
        }
        for (item in incoming) {
            if (out.size >= limit) break
            if (seen.add(keyOf(item))) out += item
        }
        return out
    }
}
