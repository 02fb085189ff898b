package com.altevio.gcloud.tim.push.appdev

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import standin.backend.BackendStandIn

/** Calls the backend stand-in's API as a client would; its JSON answer, with the HTTP status under "http". */
fun BackendStandIn.call(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
    val conn = URL(origin() + BackendStandIn.API_PREFIX + path).openConnection() as HttpURLConnection
    conn.requestMethod = method
    token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
    if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    val text = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).use { it.readBytes().decodeToString() }
    return JSONObject(text).also { it.put("http", conn.responseCode) }
}

/**
 * The account's other phone, for the start command: it signs in with an SMS code over the
 * backend's API; while its login waits for approval it asks after it ([poll]) and, once allowed,
 * takes its session; signed in (and trusted), it can allow a login that waits for it.
 */
class SecondPhone(private val backend: BackendStandIn, private val phone: String) {
    private val deviceId = "second-phone-$phone"
    private var waiting: JSONObject? = null
    private var token: String? = null

    /** Logs in with the code texted to the account's number; the backend's answer. */
    fun signIn(): JSONObject {
        backend.call("POST", "/sms/send", JSONObject().put("phone", phone))
        val answer = backend.call("POST", "/login", JSONObject().put("phone", phone).put("code", backend.lastSmsCode(phone))
            .put("device_id", deviceId).put("device_name", "另一部手机").put("platform", "android"))
        val data = answer.optJSONObject("data")
        if (data?.optBoolean("need_device_approval") == true) waiting = data else token = data?.optString("token")
        return answer
    }

    /** While its login waits: once allowed it becomes a session (the answer), once refused or expired it ends. */
    fun poll(): JSONObject? {
        val login = waiting ?: return null
        val id = login.getLong("challenge_id")
        val preAuth = login.getString("pre_auth_token")
        val status = backend.call("GET", "/login-challenges/$id?pre_auth_token=${URLEncoder.encode(preAuth, "UTF-8")}")
            .optJSONObject("data")?.optString("status")
        if (status == "pending") return null
        waiting = null
        if (status != "approved") return JSONObject().put("status", status)
        return backend.call("POST", "/login-challenges/$id/exchange", JSONObject().put("pre_auth_token", preAuth))
            .also { token = it.optJSONObject("data")?.optString("token") }
    }

    /** Allows, and trusts, the newest login of the account that waits for approval; the backend's answer. */
    fun approve(): JSONObject {
        val pending = backend.call("GET", "/login-challenges/pending", token = token).getJSONObject("data").getJSONArray("items")
        check(pending.length() > 0) { "no login waits for approval" }
        val id = pending.getJSONObject(pending.length() - 1).getLong("id")
        return backend.call("POST", "/login-challenges/$id/approve",
            JSONObject().put("current_device_id", deviceId).put("trust_device", true), token)
    }
}
