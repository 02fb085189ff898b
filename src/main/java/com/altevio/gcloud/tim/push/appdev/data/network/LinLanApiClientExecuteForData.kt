/*
 * Runs a request and unwraps the JSON data object, retrying on auth expiry and on transport
 * errors. executeForData loops over parseResponse. A 401 on a request that carries Authorization
 * triggers one session refresh through refreshCoordinator and a replay, and a second 401 ends the
 * session and throws. Other ApiExceptions pass straight through. Any other error goes to
 * LinLanReliability, which decides whether to retry; each retry is preceded by a domain failover
 * and a delay.
 */
package com.altevio.gcloud.tim.push.appdev.data.network

import com.altevio.gcloud.tim.push.appdev.core.LinLanReliability
import com.altevio.gcloud.tim.push.appdev.data.model.AuthSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

suspend fun LinLanApiClient.executeForData(request: Request): JSONObject {
    var attempt = 0
    var refreshedAuth = false
    var currentRequest = request
    while (true) {
        try {
            // The blocking call runs on the IO pool, never on the caller's (main) thread.
            return withContext(Dispatchers.IO) { parseResponse(currentRequest) }
        } catch (error: Throwable) {
            // Cancellation is rethrown untouched, so coroutine cancellation is never wrapped as an
            // ApiException or retried.
            if (error is CancellationException) {
                throw error
            }
            if (error is ApiException && error.unauthorized && currentRequest.header("Authorization") != null) {
                // This is the token the failed request was sent with. It is used both to ask for a
                // refresh and to check later whether the store still holds it.
                val requestToken = currentRequest.header("Authorization").orEmpty().removePrefix("Bearer ")
                // First 401: refresh the session once and retry with the new token.
                if (!refreshedAuth) {
                    refreshedAuth = true
                    val refreshedSession = refreshCoordinator.refresh(requestToken)
                    currentRequest = currentRequest.newBuilder()
                        .header("Authorization", AccessTokenPolicy.header(refreshedSession.token))
                        .build()
                    continue
                }
                // Still unauthorized after refresh: clear the session if it was not replaced meanwhile.
                val latestSession = sessionStore.currentSession()
                // The session is cleared only when the stored token is still the rejected one, so
                // a session another caller has already renewed is kept.
                if (latestSession.token == requestToken) {
                    sessionStore.replaceSessionIfCurrent(latestSession, AuthSession())
                }
                throw ApiException("登录已失效，请重新登录", unauthorized = true)
            }
            if (error is ApiException) {
                throw error
            }
            // attempt counts the retries already made, starting at 0. When no retry is allowed,
            // the domain still fails over for later requests before the error is wrapped.
            if (!LinLanReliability.shouldRetryRequest(currentRequest.method, attempt, error)) {
                LinLanDomainPoolManager.failoverIfNeeded(error)
                throw ApiException(error.message ?: "网络异常")
            }
            LinLanDomainPoolManager.failoverIfNeeded(error)
            val nextBase = LinLanDomainPoolManager.currentBaseUrl().toHttpUrl()
            // The same path and query are moved onto the pool's current base, which may have
            // changed after failover, by copying its scheme, host and port.
            currentRequest = currentRequest.newBuilder()
                .url(
                    currentRequest.url.newBuilder()
                        .scheme(nextBase.scheme)
                        .host(nextBase.host)
                        .port(nextBase.port)
                        .build()
                )
                .build()
            delay(LinLanReliability.retryDelayMs(attempt))
            attempt += 1
        }
    }
}

/**
 * This is a blocking call, and use closes the response. For a non-2xx status, the message comes
 * from the body if it parses as JSON, otherwise from a fallback that includes the status code, and
 * HTTP 401 is flagged as unauthorized. A 2xx body must carry code 0: a missing code reads as -1
 * and fails, and a body code of 401 also marks the error as unauthorized.
 */
private fun LinLanApiClient.parseResponse(request: Request): JSONObject {
    client.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            val message = runCatching { JSONObject(body).optString("message") }.getOrNull()?.takeIf { it.isNotBlank() }
            throw ApiException(message ?: "请求失败(${response.code})", unauthorized = response.code == 401)
        }
        // A non-JSON success body throws here with a non-ApiException error, so executeForData
        // treats it like a transport error.
        val json = JSONObject(body)
        if (json.optInt("code", -1) != 0) {
            throw ApiException(
                message = json.optString("message").ifBlank { "请求失败" },
                unauthorized = json.optInt("code") == 401
            )
        }
        // A missing data field yields an empty object rather than an error.
        return json.optJSONObject("data") ?: JSONObject()
    }
}
