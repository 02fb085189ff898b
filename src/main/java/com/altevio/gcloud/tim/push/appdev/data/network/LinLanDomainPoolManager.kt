/*
 * Keeps a list of API origins, picks one to build the base URL, and switches to another origin
 * when requests fail. The starting list comes from the bundled appConfig.json asset. A last-good
 * origin saved in SharedPreferences is moved to the front of the list. ensureReady probes the
 * active origin. It then fetches a newer pool from the bootstrap origins in the background, probes
 * again and saves the result. failoverIfNeeded steps to the next origin. init must run first
 * because appContext is lateinit, and the suspend paths change origins and activeIndex only while
 * holding mutex.
 */
package com.altevio.gcloud.tim.push.appdev.data.network

import android.content.Context
import com.altevio.gcloud.tim.push.appdev.core.LinLanAppConstants
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 种子源来自 assets/appConfig.json -> domainPool
 */
object LinLanDomainPoolManager {
    private lateinit var appContext: Context
    private val mutex = Mutex()
    internal val bgScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Connect, read and whole-call limits are 2 s, 3 s and 3 s, so a single probe request ends
     * within about 3 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(3, TimeUnit.SECONDS)
        .build()

    internal var origins: List<String> = listOf("")
    internal var activeIndex: Int = 0
    private var bootstrapOrigins: List<String> = listOf("", "")
    internal var ready: Boolean = false

    fun init(context: Context) {
        appContext = context.applicationContext
        loadSeedOrigins()
        applyCachedOriginFirst()
    }

    fun currentBaseUrl(): String {
        // An out-of-range index gives an empty origin. Otherwise a trailing slash is removed, so
        // origin "x/" yields "x" followed by API_PREFIX.
        val origin = origins.getOrElse(activeIndex) { "" }
        return "${origin.trimEnd('/')}${LinLanAppConstants.API_PREFIX}"
    }

    suspend fun ensureReady(): Unit = withContext(Dispatchers.IO) {
        if (ready) {
            return@withContext
        }
        // The blocking probes run in bgScope: a timeout cannot interrupt them, but it ends this
        // wait, and the probe finishes in the background.
        val quickReady = withTimeoutOrNull(2500L) {
            bgScope.async {
                mutex.withLock {
                    applyCachedOriginFirst()
                    probeActiveOrigin()
                    ready = true
                }
            }.await()
        }
        if (quickReady == null) {
            // On timeout the manager is still marked ready, so later calls return at once instead
            // of waiting again.
            ready = true
        }
        // Starts after every call that was not yet ready, whatever the quick probe did.
        // runCatching swallows any failure in the refresh.
        bgScope.launch {
            runCatching {
                mutex.withLock {
                    refreshRemotePool()
                    probeActiveOrigin()
                    persistActiveOrigin()
                }
            }
        }
    }

    /** 单好源线路：不请求配置、不切换；多好源才轮询下一线路并探测。 */
    suspend fun failoverIfNeeded(cause: Throwable? = null) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // With zero or one origin there is nothing to switch to, so the index stays and
            // nothing is probed or saved.
            if (origins.size <= 1) return@withContext
            // Wraps around: with 3 origins, index 2 becomes 0.
            activeIndex = (activeIndex + 1) % origins.size
            // If the new origin fails its probe, probeActiveOrigin advances once more, so a single
            // failover can move two steps.
            probeActiveOrigin()
            persistActiveOrigin()
        }
    }

    private fun prefs() = appContext.getSharedPreferences("domain_pool_cache", Context.MODE_PRIVATE)

    private fun applyCachedOriginFirst() {
        val cached = prefs().getString(KEY_LAST_ORIGIN, null)?.trim()?.trimEnd('/').orEmpty()
        if (cached.isNotEmpty()) {
            // Removes any case-insensitive duplicate of the cached origin before putting it at
            // index 0, so it appears only once.
            val filtered = origins.filterNot { it.equals(cached, ignoreCase = true) }.toMutableList()
            filtered.add(0, cached)
            origins = filtered
            activeIndex = 0
        }
    }

    private fun persistActiveOrigin() {
        val active = origins.getOrNull(activeIndex)?.trim()?.trimEnd('/').orEmpty()
        // Empty origins are never saved, so an earlier good value is not overwritten.
        if (active.isEmpty()) return
        prefs().edit().putString(KEY_LAST_ORIGIN, active).apply()
    }

    private fun loadSeedOrigins() {
        runCatching {
            appContext.assets.open("appConfig.json").use { input ->
                val text = input.bufferedReader().readText()
                // If domainPool or apiOrigins is missing, the block returns before configOrigins
                // is read, and the defaults stay.
                val pool = JSONObject(text).optJSONObject("domainPool") ?: return@use
                val apiArray = pool.optJSONArray("apiOrigins") ?: return@use
                val seed = parseOriginArray(apiArray)
                if (seed.isNotEmpty()) {
                    origins = seed
                    activeIndex = 0
                }
                val boot = parseOriginArray(pool.optJSONArray("configOrigins"))
                if (boot.isNotEmpty()) {
                    bootstrapOrigins = boot
                }
            }
        }
    }

    private fun parseOriginArray(raw: JSONArray?): List<String> {
        if (raw == null) return emptyList()
        val list = mutableListOf<String>()
        var i = 0
        while (i < raw.length()) {
            // Entries that are empty after trimming spaces and trailing slashes are dropped.
            val trimmed = raw.optString(i).trim().trimEnd('/')
            if (trimmed.isNotEmpty()) {
                list.add(trimmed)
            }
            i++
        }
        return list
    }

    private fun refreshRemotePool() {
        val bootstrapSeeds =
            bootstrapOrigins.ifEmpty { origins.ifEmpty { listOf("") } }
        for (seed in bootstrapSeeds) {
            val url =
                "${seed.trimEnd('/')}${LinLanAppConstants.BOOTSTRAP_PATH}"
            val body = runCatching {
                client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    response.body?.string()
                }
            }.getOrNull() ?: continue

            val answered = runCatching {
                val json = JSONObject(body)
                val okCode = json.optInt("code", -1)
                // Only code 0 or 200 counts as a valid answer.
                if (okCode != 0 && okCode != 200) return@runCatching false
                val data = json.optJSONObject("data") ?: return@runCatching false
                val parsed =
                    parseOriginArray(extractApiOrigins(data))
                // An answer with no usable origins still counts as answered, which stops the loop
                // but keeps the current pool.
                if (parsed.isNotEmpty()) {
                    origins = parsed
                    activeIndex = 0
                    // Re-applies the cached origin so the last good line stays first in the new
                    // pool.
                    applyCachedOriginFirst()
                }
                true
            }.getOrDefault(false)
            if (answered) return
        }
    }

    private fun extractApiOrigins(data: JSONObject): JSONArray? {
        // The top-level api_origins array is used only when it is non-empty. Otherwise the nested
        // domain_pool array is returned, even if it is empty.
        data.optJSONArray("api_origins")?.let { if (it.length() > 0) return it }
        data.optJSONObject("domain_pool")?.optJSONArray("api_origins")?.let { return it }
        return null
    }

    private fun probeActiveOrigin() {
        // Gets the bare origin by cutting the base URL at the first occurrence of API_PREFIX.
        val base = currentBaseUrl().substringBefore(LinLanAppConstants.API_PREFIX).trimEnd('/')
        if (probeOrigin(base)) {
            persistActiveOrigin()
            return
        }

        // 当前线路不可用时切换到下一线路再探测一次
        if (origins.size > 1) {
            // Only one retry is made. If it also fails, activeIndex stays on this next origin but
            // nothing is saved.
            activeIndex = (activeIndex + 1) % origins.size
            val retry = currentBaseUrl().substringBefore(LinLanAppConstants.API_PREFIX).trimEnd('/')
            if (probeOrigin(retry)) {
                persistActiveOrigin()
            }
        }
    }

    private fun probeOrigin(origin: String): Boolean {
        // Each path is tried in turn, and the first response with a 2xx status counts as success.
        val probes = sequenceOf(LinLanAppConstants.PROBE_PATH, LinLanAppConstants.BOOTSTRAP_PATH)
        for (path in probes) {
            val ok = runCatching {
                client.newCall(Request.Builder().url(origin + path).get().build()).execute().use { response ->
                    response.isSuccessful
                }
            }.getOrDefault(false)
            if (ok) return true
        }
        return false
    }

    private const val KEY_LAST_ORIGIN = "last_good_origin_v4"
}
