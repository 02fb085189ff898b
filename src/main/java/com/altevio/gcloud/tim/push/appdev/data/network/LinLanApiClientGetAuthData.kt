/*
 * Sends an authorized GET to the given path, appended as-is to the pool's current base URL, and
 * returns its data object through executeForData.
 */
package com.altevio.gcloud.tim.push.appdev.data.network

import okhttp3.Request
import org.json.JSONObject

suspend fun LinLanApiClient.getAuthData(path: String): JSONObject {
    return executeForData(
        Request.Builder()
            .url("${LinLanDomainPoolManager.currentBaseUrl()}$path")
            .get()
            .header("Authorization", authorizationHeader())
            .build()
    )
}
