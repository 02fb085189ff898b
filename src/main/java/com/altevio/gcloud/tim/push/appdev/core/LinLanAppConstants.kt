/*
 * Compile-time constants: the app name, the default SDK app id, a fallback server origin with the
 * API, probe and domain-pool bootstrap paths, and links to legal and support pages.
 */
package com.altevio.gcloud.tim.push.appdev.core

object LinLanAppConstants {
    const val APP_NAME = "示例聊天"
    /**
     * Zero is the default that LinLanRuntimeConfig falls back to for non-positive ids.
     */
    const val SDK_APP_ID = 0

    const val FALLBACK_ORIGIN = "https://api.example"
    const val API_PREFIX = "/api/v1/chat"
    const val PROBE_PATH = "/ping"
    const val BOOTSTRAP_PATH = "/api/v1/public/bootstrap/domain-pool"

    const val PRIVACY_POLICY_URL = "https://legal.example/privacy_protocol.html"
    const val STATEMENT_PROTOCOL_URL = "https://legal.example/statement_protocol.html"
    const val USER_AGREEMENT_URL = "https://legal.example/user_agreement.html"
    const val PERSONAL_INFO_PROTOCOL_URL = "https://legal.example/personal_info_protocol.html"
    const val MINOR_PROTECTION_URL = "https://legal.example/weichengnian.html"
    const val THIRD_INFO_SHARE_URL = "https://legal.example/third_info_share_list.html"
    const val SUPPORT_URL = "https://support.example/support.html"
    const val ICP_FILING_URL = "https://beian.miit.gov.cn/"
    const val ICP_FILING_NUMBER = ""
}
