/*
 * Names each screen by a route pattern and, for screens that take arguments, builds the concrete
 * path that fills that pattern. Objects without parameters hold only a fixed string. Parameterised
 * objects pair a pattern, whose braced placeholders mark the slots, with a create function that
 * fills those slots in the same order and URL-encodes every string argument in UTF-8 first.
 */
package com.altevio.gcloud.tim.push.appdev.ui.navigation

import java.net.URLEncoder

/**
 * For objects whose string contains braced placeholders, route is the pattern itself, so callers
 * need create to get a filled path.
 */
sealed class LinLanAppRoute(val route: String) {
    data object Splash : LinLanAppRoute("splash")
    data object Login : LinLanAppRoute("login")
    data object Register : LinLanAppRoute("register")
    data object ForgotPassword : LinLanAppRoute("forgot_password")
    data object Main : LinLanAppRoute("main")
    data object ChatSearch : LinLanAppRoute("chat_search/{conversationId}") {
        /**
         * Encoding stops a slash inside the id from adding a path segment. For example, "a/b c"
         * becomes "a%2Fb+c", because URLEncoder turns spaces into plus signs rather than %20.
         */
        fun create(conversationId: String): String = "chat_search/${URLEncoder.encode(conversationId, Charsets.UTF_8.name())}"
    }

    data object Chat : LinLanAppRoute("chat/{conversationId}/{title}/{isGroup}") {
        /**
         * The three values go into the slots in pattern order. isGroup is written unencoded as
         * "true" or "false", which contain nothing that needs escaping.
         */
        fun create(
            conversationId: String,
            title: String,
            isGroup: Boolean,
        ): String = "chat/${encode(conversationId)}/${encode(title)}/$isGroup"

        /**
         * Every object with a private encode uses the same UTF-8 form encoding, so string
         * arguments are encoded the same way across routes.
         */
        private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
    }

    data object FriendRequests : LinLanAppRoute("friend_requests")

    data object AddFriend : LinLanAppRoute("add_friend")

    data object FriendDetail : LinLanAppRoute("friend/{userId}/{title}") {
        fun create(
            userId: String,
            title: String,
        ): String = "friend/${encode(userId)}/${encode(title)}"

        private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
    }

    data object JoinedGroups : LinLanAppRoute("joined_groups")

    data object RunRecords : LinLanAppRoute("run_records")

    data object RunPlan : LinLanAppRoute("run_plan")

    data object CreatePublicGroup : LinLanAppRoute("create_public_group")

    data object GroupDetail : LinLanAppRoute("group/{groupId}/{title}") {
        fun create(
            groupId: String,
            title: String,
        ): String = "group/${encode(groupId)}/${encode(title)}"

        private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
    }

    data object EditProfile : LinLanAppRoute("edit_profile")

    data object SecurityPrivacy : LinLanAppRoute("security_privacy")

    data object AntiFraud : LinLanAppRoute("anti_fraud")

    data object MessageNotify : LinLanAppRoute("message_notify")

    data object Help : LinLanAppRoute("help")

    data object Blacklist : LinLanAppRoute("blacklist")

    data object MergerDetail : LinLanAppRoute("merger_detail")

    /**
     * All three report values are encoded, including targetType, so the path always has exactly
     * four segments whatever text they carry.
     */
    data object Report : LinLanAppRoute("report/{targetId}/{targetType}/{targetName}") {
        fun create(
            targetId: String,
            targetType: String,
            targetName: String,
        ): String = "report/${encode(targetId)}/${encode(targetType)}/${encode(targetName)}"

        private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
    }

    data object Forward : LinLanAppRoute("forward")

    /**
     * The conversation id is encoded and the flag is appended as plain true or false, in the same
     * way as Chat but without a title.
     */
    data object PickContactCard : LinLanAppRoute("pick_contact_card/{conversationId}/{isGroup}") {
        fun create(
            conversationId: String,
            isGroup: Boolean,
        ): String = "pick_contact_card/${URLEncoder.encode(conversationId, Charsets.UTF_8.name())}/$isGroup"
    }

    data object ShareGroupCard : LinLanAppRoute("share_group_card/{groupId}/{title}") {
        fun create(
            groupId: String,
            title: String,
        ): String = "share_group_card/${encode(groupId)}/${encode(title)}"

        private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
    }

    data object Realname : LinLanAppRoute("realname")

    data object DeviceProtection : LinLanAppRoute("device_protection")

    data object Devices : LinLanAppRoute("devices")

    data object ChangePassword : LinLanAppRoute("change_password")

    data object TeenMode : LinLanAppRoute("teen_mode")

    /**
     * GroupManage, GroupNotice and GroupMembers each take only a group id and differ just in the
     * first segment of the path.
     */
    data object GroupManage : LinLanAppRoute("group_manage/{groupId}") {
        fun create(groupId: String): String = "group_manage/${URLEncoder.encode(groupId, Charsets.UTF_8.name())}"
    }

    data object GroupNotice : LinLanAppRoute("group_notice/{groupId}") {
        fun create(groupId: String): String = "group_notice/${URLEncoder.encode(groupId, Charsets.UTF_8.name())}"
    }

    data object GroupMembers : LinLanAppRoute("group_members/{groupId}") {
        fun create(groupId: String): String = "group_members/${URLEncoder.encode(groupId, Charsets.UTF_8.name())}"
    }

    /**
     * The url argument is encoded like any other value, so its colons and slashes become %3A and
     * %2F and the whole address fits in the last segment.
     */
    data object Legal : LinLanAppRoute("legal/{title}/{url}") {
        fun create(
            title: String,
            url: String,
        ): String = "legal/${encode(title)}/${encode(url)}"

        private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
    }
}
