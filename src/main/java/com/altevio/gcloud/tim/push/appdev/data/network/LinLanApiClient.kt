/*
 * Wraps the backend's JSON-over-HTTP API as suspend functions covering login and device
 * challenges, session refresh, security settings, profile, avatar and attachment uploads, group
 * notices, reports and user search. Most calls build a JSON body and pass it through postData or
 * getAuthData, which read the base URL from LinLanDomainPoolManager on every request and hand the
 * built request to executeForData for the response data object. Authenticated calls get their
 * header from authorizationHeader, which asks AccessTokenPolicy whether the stored token needs a
 * refresh and, if so, goes through the shared refreshCoordinator backed by sessionStore.
 * Login-type calls go through authRequest, which saves the parsed session. Uploads first obtain a
 * presigned URL from the backend, then PUT the raw file to it with the separate uploadClient.
 */
package com.altevio.gcloud.tim.push.appdev.data.network

import android.os.Build
import com.altevio.gcloud.tim.push.appdev.data.local.LinLanSessionStore
import com.altevio.gcloud.tim.push.appdev.data.model.AuthSession
import com.altevio.gcloud.tim.push.appdev.data.model.ChatProfile
import com.altevio.gcloud.tim.push.appdev.data.model.GroupNoticeResult
import com.altevio.gcloud.tim.push.appdev.data.model.SearchUserResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Holds the session store that supplies the device id and the current session, and that receives
 * new sessions after login or refresh.
 */
class LinLanApiClient(
    internal val sessionStore: LinLanSessionStore,
) {
    /**
     * Media type for every JSON request body sent by postData and updateSecuritySetting.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * Client for ordinary API calls; callTimeout caps the whole exchange at 30 seconds even when
     * connect and read each stay within their own limits.
     */
    internal val client =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    /**
     * Used only for PUTs to presigned URLs; it sets no callTimeout, so a large file is bounded
     * only by the 10-minute read and write limits and not by a 30-second total.
     */
    internal val uploadClient =
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.MINUTES)
            .writeTimeout(10, TimeUnit.MINUTES)
            .build()
    /**
     * One coordinator shared by authorizationHeader and refreshSession; save and clear both go
     * through replaceSessionIfCurrent with the session that was read, and clear passes an empty
     * AuthSession as the replacement.
     */
    internal val refreshCoordinator =
        SessionRefreshCoordinator(
            read = { sessionStore.currentSession() },
            refreshRemote = { refreshSessionRemote(it) },
            save = { original, refreshed -> sessionStore.replaceSessionIfCurrent(original, refreshed) },
            clear = {
                sessionStore.replaceSessionIfCurrent(it, AuthSession())
            },
        )

    /**
     * Reads the stored session once; if AccessTokenPolicy says it needs a refresh, the
     * coordinator's result is used instead, and the header is built from the token of whichever
     * session was chosen.
     */
    internal suspend fun authorizationHeader(): String {
        val session = sessionStore.currentSession().let {
            if (AccessTokenPolicy.needsRefresh(it)) refreshCoordinator.refresh() else it
        }
        return AccessTokenPolicy.header(session.token)
    }

    suspend fun antiFraudNotice(): JSONObject = getAuthData("/notices/anti-fraud")

    suspend fun realnameStatus(): JSONObject = getAuthData("/realname/status")

    suspend fun verifyRealname(name: String, id: String) =
        postAuthVoid("/realname/verify", JSONObject().put("real_name", name).put("id_number", id))

    /**
     * Sends a one-element id list and returns the verified flag of the first item whose im_user_id
     * equals userId. It returns null, not false, when the items array is missing or no item
     * matches, so callers can tell an unknown status from an unverified one.
     */
    suspend fun peerRealname(userId: String): Boolean? {
        val data = postData("/realname/peers", JSONObject().put("im_user_ids", JSONArray().put(userId)), true)
        val items = data.optJSONArray("items") ?: return null
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            if (item.optString("im_user_id") == userId) return item.optBoolean("verified")
        }
        return null
    }

    suspend fun securitySettings(): JSONObject = getAuthData("/security/settings")

    /**
     * Only the two listed names pass; any other name throws IllegalArgumentException before a
     * request is made. Only enabling login_verification attaches the device id, name and platform.
     * The request is built by hand because it needs PUT and postData only sends POST.
     */
    suspend fun updateSecuritySetting(name: String, enabled: Boolean): JSONObject {
        require(name in setOf("remote_login_alert", "login_verification"))
        val payload = JSONObject().put(name, enabled)
        if (name == "login_verification" && enabled) {
            payload.put("device_id", sessionStore.deviceId())
                .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("platform", "android")
        }
        val request = Request.Builder()
            .url(LinLanDomainPoolManager.currentBaseUrl() + "/security/settings")
            .header("Authorization", authorizationHeader())
            .put(payload.toString().toRequestBody(jsonMedia))
            .build()
        return executeForData(request)
    }

    /**
     * The device id is URL-encoded here because it is appended to the query string as text rather
     * than through a URL builder.
     */
    suspend fun loginDevices(): List<JSONObject> =
        jsonItems(getAuthData("/devices?current_device_id=${URLEncoder.encode(sessionStore.deviceId(), "UTF-8")}"))

    suspend fun loginChallenges(): List<JSONObject> =
        jsonItems(getAuthData("/login-challenges/pending"))

    suspend fun revokeDevice(id: String) =
        postAuthVoid("/devices/revoke", JSONObject().put("device_id", id))

    /**
     * The outcome is chosen by the path segment, so for example id 42 with approve false posts to
     * /login-challenges/42/deny.
     */
    suspend fun decideChallenge(id: Long, approve: Boolean, trustDevice: Boolean = false) =
        postAuthVoid(
            "/login-challenges/$id/${if (approve) "approve" else "deny"}",
            JSONObject()
                .put("current_device_id", sessionStore.deviceId())
                // A device is only trusted when the challenge is approved.
                .put("trust_device", approve && trustDevice)
        )

    /**
     * Sent without an Authorization header; unlike sendSms, it trims the phone number and tags the
     * request with a scene and the device id.
     */
    suspend fun sendDeviceVerificationSms(phone: String) =
        postVoid(
            "/sms/send",
            JSONObject()
                .put("phone", phone.trim())
                .put("scene", "device_verify")
                .put("device_id", sessionStore.deviceId())
        )

    /**
     * Unauthenticated poll that proves access with the challenge's pre_auth_token, added through
     * HttpUrl's builder so the token is query-encoded. A challenge with no challenge_id yields
     * optLong's 0, giving /login-challenges/0, and toHttpUrl throws IllegalArgumentException if
     * the base URL is not a valid HTTP URL.
     */
    suspend fun challengeStatus(challenge: JSONObject): String {
        val url = (LinLanDomainPoolManager.currentBaseUrl() + "/login-challenges/" + challenge.optLong("challenge_id"))
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("pre_auth_token", challenge.optString("pre_auth_token"))
            .build()
        return executeForData(Request.Builder().url(url).get().build()).optString("status")
    }

    /**
     * Also unauthenticated; the pre_auth_token travels in the body together with the SMS code.
     */
    suspend fun verifyChallengeSms(challenge: JSONObject, code: String) =
        postVoid(
            "/login-challenges/${challenge.optLong("challenge_id")}/verify-sms",
            JSONObject().put("pre_auth_token", challenge.optString("pre_auth_token")).put("code", code)
        )

    /**
     * Goes through authRequest, so a successful exchange is validated and saved to the session
     * store just like a password login.
     */
    suspend fun exchangeChallenge(challenge: JSONObject): AuthSession =
        authRequest(
            "/login-challenges/${challenge.optLong("challenge_id")}/exchange",
            JSONObject().put("pre_auth_token", challenge.optString("pre_auth_token"))
        )

    /**
     * Missing items gives an empty list, and entries that are not JSON objects are skipped, so an
     * array like [{...}, 5, null] yields a single element.
     */
    private fun jsonItems(data: JSONObject): List<JSONObject> {
        val array = data.optJSONArray("items") ?: return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let(::add)
            }
        }
    }

    /**
     * Prepares the domain pool that supplies currentBaseUrl to every request.
     */
    suspend fun initializeRouting() {
        LinLanDomainPoolManager.ensureReady()
    }

    /**
     * Password and SMS-code logins share the /login endpoint and differ only in whether the body
     * carries password or code.
     */
    suspend fun loginWithPassword(phone: String, password: String): AuthSession {
        val body =
            JSONObject()
                .put("phone", phone)
                .put("password", password)
        body.put("device_id", sessionStore.deviceId())
            .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("platform", "android")
        return authRequest("/login", body)
    }

    suspend fun loginWithCode(phone: String, code: String): AuthSession {
        val body =
            JSONObject()
                .put("phone", phone)
                .put("code", code)
        body.put("device_id", sessionStore.deviceId())
            .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("platform", "android")
        return authRequest("/login", body)
    }

    /**
     * The SMS code and invite code are sent only when non-blank, so an empty string leaves the
     * field out instead of sending it empty.
     */
    suspend fun register(
        phone: String,
        code: String?,
        nickname: String,
        password: String,
        inviteCode: String?,
    ): AuthSession {
        val body =
            JSONObject()
                .put("phone", phone)
                .put("nickname", nickname)
                .put("password", password)
                .put("register_type", "phone_sms")
        body.put("device_id", sessionStore.deviceId())
            .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("platform", "android")
        if (!code.isNullOrBlank()) body.put("code", code)
        if (!inviteCode.isNullOrBlank()) body.put("invite_code", inviteCode)
        return authRequest("/register", body)
    }

    /**
     * Plain SMS request with no scene, device id or trimming, unlike sendDeviceVerificationSms.
     */
    suspend fun sendSms(phone: String) {
        postVoid("/sms/send", JSONObject().put("phone", phone))
    }

    suspend fun resetPassword(
        phone: String,
        code: String,
        newPassword: String,
    ) {
        postVoid(
            "/password/reset",
            JSONObject()
                .put("phone", phone)
                .put("code", code)
                .put("new_password", newPassword),
        )
    }

    suspend fun updatePassword(
        currentPassword: String,
        newPassword: String,
    ) {
        postAuthVoid(
            "/password/update",
            JSONObject()
                .put("current_password", currentPassword)
                .put("new_password", newPassword),
        )
    }

    suspend fun bindInviteCode(code: String) {
        postAuthVoid("/invite-code/bind", JSONObject().put("invite_code", code))
    }

    /**
     * Missing fields become empty strings through optString, while can_bind_invite_code defaults
     * to true and allow_type to 1 when absent.
     */
    suspend fun fetchProfile(): ChatProfile =
        withContext(Dispatchers.IO) {
            getAuthData("/profile").run {
                // Prefer chuanlu_id and fall back to wanan_id when it is blank.
                val chuanluId = optString("chuanlu_id").ifBlank { optString("wanan_id") }
                ChatProfile(
                    imUserId = optString("im_user_id"),
                    chuanluId = chuanluId,
                    nickname = optString("nickname"),
                    avatarUrl = optString("avatar_url"),
                    inviteCode = optString("invite_code"),
                    canBindInviteCode = optBoolean("can_bind_invite_code", true),
                    allowType = optInt("allow_type", 1),
                )
            }
        }

    /**
     * Blank nickname and avatarUrl are dropped, but selfSignature is sent whenever it is non-null,
     * so an empty string is sent as is. wananId is trimmed and lowercased with Locale.ROOT, so "
     * AbC " becomes "abc" whatever the device locale; when nothing is set, no request is made.
     */
    suspend fun updateProfile(
        nickname: String? = null,
        avatarUrl: String? = null,
        selfSignature: String? = null,
        wananId: String? = null,
        allowType: Int? = null,
    ) {
        val body = JSONObject()
        if (!nickname.isNullOrBlank()) body.put("nickname", nickname)
        if (!avatarUrl.isNullOrBlank()) body.put("avatar_url", avatarUrl)
        if (selfSignature != null) body.put("self_signature", selfSignature)
        if (wananId != null) {
            body.put("wanan_id", wananId.trim().lowercase(Locale.ROOT))
        }
        if (allowType != null) body.put("allow_type", allowType)
        if (body.length() == 0) return
        postAuthVoid("/profile/update", body)
    }

    /**
     * Presign request of type user carrying only the user id.
     */
    suspend fun getUserAvatarPresign(userId: String, bizId: Int = 0): AvatarPresignResult =
        avatarPresign("user", userId, null, bizId)

    /**
     * Presign request of type group carrying only the group id.
     */
    suspend fun getGroupAvatarPresign(groupId: String, bizId: Int = 0): AvatarPresignResult =
        avatarPresign("group", null, groupId, bizId)

    /**
     * Sends the file straight to the presigned URL with no Authorization header and outside
     * executeForData; only status codes 200 through 204 count as success. A missing path or a
     * directory throws IllegalArgumentException from require.
     */
    suspend fun putFileToCos(putUrl: String, filePath: String) =
        withContext(Dispatchers.IO) {
            val file = File(filePath)
            require(file.exists() && file.isFile) { "文件不存在" }
            val rb = file.asRequestBody("application/octet-stream".toMediaType())
            val req = Request.Builder().url(putUrl).put(rb).build()
            uploadClient.newCall(req).execute().use { resp ->
                if (resp.code !in 200..204) {
                    throw ApiException("COS 上传失败 (${resp.code})")
                }
            }
        }

    suspend fun getChatAttachmentUploadSettings(): JSONObject = getAuthData("/upload/attachment/settings")

    /**
     * Both downloadUrl and previewUrl are filled from the single access_url field, while fileName,
     * contentType and isVideo are echoed from the arguments rather than read from the response.
     */
    suspend fun presignChatAttachment(
        conversationId: String,
        fileName: String,
        fileSize: Long,
        contentType: String,
        isVideo: Boolean,
    ): ChatAttachmentPresignResult =
        withContext(Dispatchers.IO) {
            val data =
                postData(
                    "/upload/attachment/presign",
                    JSONObject()
                        .put("conversation_id", conversationId)
                        .put("file_name", fileName)
                        .put("file_size", fileSize)
                        .put("content_type", contentType)
                        .put("video_playable", isVideo),
                    true,
                )
            ChatAttachmentPresignResult(
                fileId = data.optString("file_id"),
                putUrl = data.optString("put_url"),
                fileName = fileName,
                downloadUrl = data.optString("access_url"),
                previewUrl = data.optString("access_url"),
                contentType = contentType,
                isVideo = isVideo,
            )
        }

    /**
     * Called after the PUT to the presigned URL has succeeded, identified by the file_id from
     * presignChatAttachment.
     */
    suspend fun completeChatAttachment(fileId: String) =
        postAuthVoid("/upload/attachment/complete", JSONObject().put("file_id", fileId))

    /**
     * Unlike putFileToCos, the body carries the caller's content type; toMediaType throws
     * IllegalArgumentException if that string is malformed.
     */
    suspend fun putAttachmentToCos(putUrl: String, filePath: String, contentType: String) =
        withContext(Dispatchers.IO) {
            val file = File(filePath)
            require(file.exists() && file.isFile) { "文件不存在" }
            val request =
                Request.Builder()
                    .url(putUrl)
                    .put(file.asRequestBody(contentType.toMediaType()))
                    .build()
            uploadClient.newCall(request).execute().use { response ->
                if (response.code !in 200..204) throw ApiException("附件上传失败 (${response.code})")
            }
        }

    /**
     * Order matters: the presign must come first to obtain putUrl, and avatarUrl is returned only
     * after the PUT succeeds, so a failed upload never hands back a URL. bizId stays at its
     * default of 0.
     */
    suspend fun uploadUserAvatar(userId: String, filePath: String): String {
        val pre = getUserAvatarPresign(userId)
        putFileToCos(pre.putUrl, filePath)
        return pre.avatarUrl
    }

    suspend fun uploadGroupAvatar(groupId: String, filePath: String): String {
        val pre = getGroupAvatarPresign(groupId)
        putFileToCos(pre.putUrl, filePath)
        return pre.avatarUrl
    }

    /**
     * Ids that are null or blank are omitted, so each request carries only the id matching its
     * type.
     */
    private suspend fun avatarPresign(
        type: String,
        userId: String?,
        groupId: String?,
        bizId: Int,
    ): AvatarPresignResult =
        withContext(Dispatchers.IO) {
            val body =
                JSONObject()
                    .put("type", type)
                    .put("biz_id", bizId)
                if (!userId.isNullOrBlank()) body.put("user_id", userId)
                if (!groupId.isNullOrBlank()) body.put("group_id", groupId)
            val data = postData("/upload/avatar/presign", body, true)
            AvatarPresignResult(
                putUrl = data.optString("put_url"),
                avatarUrl = data.optString("avatar_url"),
            )
        }

    /**
     * Authenticated POST with an empty JSON body; the account is identified only by the
     * Authorization header.
     */
    suspend fun deleteAccount() {
        postAuthVoid("/account/delete", JSONObject())
    }

    suspend fun submitReport(
        targetId: String,
        targetType: String,
        targetName: String,
        category: String,
        description: String? = null,
    ) {
        val body =
            JSONObject()
                .put("target_id", targetId)
                .put("target_type", targetType)
                .put("target_name", targetName)
                .put("category", category)
        if (!description.isNullOrBlank()) body.put("description", description)
        postAuthVoid("/reports", body)
    }

    /**
     * Goes through the coordinator rather than calling refreshSessionRemote directly, so the
     * result is saved or cleared by the same path authorizationHeader uses.
     */
    suspend fun refreshSession(): AuthSession = refreshCoordinator.refresh()

    /**
     * Posted without an Authorization header because the access token may already be stale; the
     * refresh token in the body identifies the session. The result is returned, not saved here,
     * and the coordinator's save step stores it.
     */
    private suspend fun refreshSessionRemote(current: AuthSession): AuthSession {
        val body =
            JSONObject()
                .put("refresh_token", current.refreshToken)
                .put("need_user_sig_refresh", true)
                .put("device_id", sessionStore.deviceId())
                .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("platform", "android")
        val data = postData("/auth/refresh", body, false)
        val next = parseAuthSession(data)
        // Keep the current IM identity where the refresh response leaves it blank.
        return next.copy(
            userId = next.userId.ifBlank { current.userId },
            userSig = next.userSig.ifBlank { current.userSig },
            userSigExpiresAt = next.userSigExpiresAt.ifBlank { current.userSigExpiresAt },
        )
    }

    /**
     * The group id is URL-encoded into the query string; the response's groupID is read with
     * optInt, so a missing or non-numeric value becomes 0.
     */
    suspend fun getGroupNotice(groupId: String): GroupNoticeResult =
        withContext(Dispatchers.IO) {
            val data = getAuthData("/groups/notice?group_id=" + URLEncoder.encode(groupId, "UTF-8"))
            GroupNoticeResult(
                groupId = data.optInt("groupID"),
                content = data.optString("content"),
                summary = data.optString("summary"),
                source = data.optString("source"),
                hasValue = data.optBoolean("hasValue"),
            )
        }

    /**
     * Identifies the message by group id and sequence number.
     */
    suspend fun revokeGroupMessage(groupId: String, msgSeq: Long) =
        postAuthVoid("/messages/group/revoke", JSONObject().put("group_id", groupId).put("msg_seq", msgSeq))

    /**
     * Parses the response with the same field mapping as getGroupNotice, so the result reflects
     * what the server stored, not the submitted content.
     */
    suspend fun saveGroupNotice(
        groupId: String,
        content: String,
    ): GroupNoticeResult =
        withContext(Dispatchers.IO) {
            val data =
                postData(
                    "/groups/notice",
                    JSONObject()
                        .put("group_id", groupId)
                        .put("content", content),
                    true,
                )
            GroupNoticeResult(
                groupId = data.optInt("groupID"),
                content = data.optString("content"),
                summary = data.optString("summary"),
                source = data.optString("source"),
                hasValue = data.optBoolean("hasValue"),
            )
        }

    suspend fun searchUsers(keyword: String): List<SearchUserResult> = searchUsersInternal("/users/search", keyword)

    suspend fun searchUsersExact(keyword: String): List<SearchUserResult> = searchUsersInternal("/users/search-exact", keyword)

    /**
     * Any failure of the exact search is treated like an empty result and falls through to the
     * fuzzy search, whose errors do propagate; for example, a keyword with no exact match returns
     * the fuzzy results.
     */
    suspend fun searchUsersPreferExact(keyword: String): List<SearchUserResult> {
        val exactResults = runCatching { searchUsersExact(keyword) }.getOrDefault(emptyList())
        if (exactResults.isNotEmpty()) return exactResults
        return searchUsers(keyword)
    }

    /**
     * Both search endpoints share this authenticated POST and map each item to a SearchUserResult,
     * with missing fields as empty strings.
     */
    private suspend fun searchUsersInternal(path: String, keyword: String): List<SearchUserResult> =
        withContext(Dispatchers.IO) {
            val data = postData(path, JSONObject().put("keyword", keyword), true)
            jsonItems(data).map { item ->
                SearchUserResult(
                    imUserId = item.optString("im_user_id"),
                    nickname = item.optString("nickname"),
                    avatarUrl = item.optString("avatar_url"),
                )
            }
        }

    /**
     * Checks run in order: need_device_approval throws DeviceApprovalRequired carrying the whole
     * response, either TOTP flag throws ApiException, and a session that fails isLoggedIn throws
     * before saving, so the store only ever receives a complete session.
     */
    private suspend fun authRequest(path: String, body: JSONObject): AuthSession =
        withContext(Dispatchers.IO) {
            val data = postData(path, body, auth = false)
            if (data.optBoolean("need_device_approval")) throw DeviceApprovalRequired(data)
            if (data.optBoolean("require_totp_verify") || data.optBoolean("require_totp_setup")) {
                throw ApiException("此账号需要完成验证器验证，请使用已支持该验证方式的客户端登录")
            }
            val session = parseAuthSession(data)
            if (!session.isLoggedIn) throw ApiException("登录响应不完整，请重新登录")
            sessionStore.saveSession(session)
            session
        }

    /**
     * Unauthenticated by default; callers that need the header pass auth or use postAuthVoid.
     */
    private suspend fun postVoid(path: String, body: JSONObject, auth: Boolean = false) {
        postData(path, body, auth)
    }

    /**
     * Same as postVoid but always sends the Authorization header.
     */
    private suspend fun postAuthVoid(path: String, body: JSONObject) {
        postData(path, body, auth = true)
    }

    /**
     * Runs on Dispatchers.IO, and the base URL and authorization header are resolved at call time,
     * so a token refresh may happen before the GET is sent.
     */
    private suspend fun getAuthData(path: String): JSONObject =
        withContext(Dispatchers.IO) {
            val request =
                Request.Builder()
                    .url(LinLanDomainPoolManager.currentBaseUrl() + path)
                    .header("Authorization", authorizationHeader())
                    .get()
                    .build()
            executeForData(request)
        }

    /**
     * The base URL is read once per call; when auth is true, authorizationHeader runs before the
     * request is built, so any needed refresh finishes first.
     */
    internal suspend fun postData(path: String, body: JSONObject, auth: Boolean): JSONObject {
        val base = LinLanDomainPoolManager.currentBaseUrl()
        val builder =
            Request.Builder()
                .url(base + path)
                .post(body.toString().toRequestBody(jsonMedia))
        if (auth) builder.header("Authorization", authorizationHeader())
        return executeForData(builder.build())
    }

    /**
     * Absent fields default to empty strings, sdkAppId to 0 and mustChangePassword to false;
     * callers decide whether the result is usable, as authRequest does through isLoggedIn.
     */
    private fun parseAuthSession(data: JSONObject): AuthSession {
        return AuthSession(
            sdkAppId = data.optInt("sdk_app_id", 0),
            userId = data.optString("user_id"),
            userSig = data.optString("user_sig"),
            userSigExpiresAt = data.optString("user_sig_expires_at"),
            token = data.optString("token"),
            tokenExpiresAt = data.optString("token_expires_at"),
            refreshToken = data.optString("refresh_token"),
            mustChangePassword = data.optBoolean("must_change_password"),
        )
    }

}
