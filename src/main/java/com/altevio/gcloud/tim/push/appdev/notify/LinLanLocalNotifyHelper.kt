/*
 * Posts local banner notifications for incoming IM messages and calls, each opening MainActivity
 * when tapped. On Android O and later, ensureChannels must run before anything is posted, so the
 * three channel IDs already exist. Each show method first checks the notification permission. It
 * then builds a PendingIntent to MainActivity carrying the EXTRA_* keys, picks a channel and posts
 * through notifyWithPermissionCheck. Message notifications are keyed by a hash of the message ID,
 * so each message gets its own entry, while all calls share one fixed ID.
 */
package com.altevio.gcloud.tim.push.appdev.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.altevio.gcloud.tim.push.appdev.MainActivity
import com.altevio.gcloud.tim.push.appdev.R
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMMessage

/**
 * 本地消息 / 来电通知。
 * - 正文：[LinLanImManager.messagePreview]，为空时用“新消息”。
 * - 标题：昵称 / 好友备注 / 群名片 / sender，依次取第一个非空值。
 * - 多通道：`msg_banner` 带声 IMPORTANCE_HIGH；`msg_banner_silent` 静音。
 * - Android 13+ 需 POST_NOTIFICATIONS；未授权不发通知。
 */
object LinLanLocalNotifyHelper {

    const val CHANNEL_MESSAGE = "msg_banner"
    const val CHANNEL_MESSAGE_SILENT = "msg_banner_silent"
    const val CHANNEL_CALL = "call_banner"

    /** Intent extras → [MainActivity] */
    const val EXTRA_PEER_ID = "notify_peer_id"
    const val EXTRA_IS_GROUP = "notify_is_group"
    const val EXTRA_TITLE = "notify_title"
    const val EXTRA_IS_CALL = "notify_is_call"

    /**
     * Channels only exist from API 26; below that, the builder's PRIORITY_HIGH decides how the
     * banner shows. Re-creating an existing channel only updates its name and description, so
     * sound or importance changes here do not reach channels already on the device.
     */
    fun ensureChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val soundUri = LinLanMessageAlertCenter.messageSoundUri(context)
        val audio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_MESSAGE,
                "消息通知",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "后台收到新消息时的横幅提醒"
                setSound(soundUri, audio)
                enableVibration(true)
            },
        )
        // Both message channels are IMPORTANCE_HIGH, so both pop a heads-up banner; this one
        // differs only in having no sound, which is what withSound selects between.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_MESSAGE_SILENT,
                "消息通知（静音）",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "后台消息横幅（无声音）"
                setSound(null, null)
                enableVibration(true)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_CALL,
                "来电通知",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "后台来电提醒"
                // The ringtone is the app's raw resource addressed by an android.resource URI,
                // tagged with ringtone usage instead of the notification usage used by the message
                // channel.
                setSound(
                    Uri.parse("android.resource://${context.packageName}/${R.raw.phone_ringing}"),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
                )
                enableVibration(true)
            },
        )
    }

    fun canPostNotifications(context: Context): Boolean {
        // Before Android 13 there is no runtime notification permission, so posting is always
        // allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * @param withSound true 用带声通道；false 用静音通道
     */
    fun showMessageNotification(context: Context, message: V2TIMMessage, withSound: Boolean) {
        if (!canPostNotifications(context)) return

        val preview = LinLanImManager.messagePreview(message).ifBlank { "新消息" }
        // Takes the first non-blank name: with nickName "" and friendRemark "Bo" the title is
        // "Bo". The sender is used even when blank, and "星语" appears only when sender is null.
        val title = message.nickName?.takeIf { it.isNotBlank() }
            ?: message.friendRemark?.takeIf { it.isNotBlank() }
            ?: message.nameCard?.takeIf { it.isNotBlank() }
            ?: message.sender ?: "星语"
        val groupId = message.groupID
        val isGroup = !groupId.isNullOrBlank()
        // A group message opens the group and a one-to-one message opens the sender; with neither
        // there is nothing to open, so nothing is posted.
        val peerId = if (isGroup) groupId.orEmpty() else message.sender.orEmpty()
        if (peerId.isBlank()) return

        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        // NEW_TASK is needed because context need not be an Activity.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_PEER_ID, peerId)
            putExtra(EXTRA_IS_GROUP, isGroup)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_IS_CALL, false)
        }
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pending = PendingIntent.getActivity(
            context,
            (message.msgID ?: peerId).hashCode(),
            intent,
            pendingFlags,
        )
        val channelId = if (withSound) CHANNEL_MESSAGE else CHANNEL_MESSAGE_SILENT
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(preview)
            .setStyle(NotificationCompat.BigTextStyle().bigText(preview))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        // Uses the same key as the request code, so posting the same message again replaces its
        // banner instead of adding a second one.
        notifyWithPermissionCheck(context, (message.msgID ?: peerId).hashCode(), notification)
    }

    /**
     * 弹一条来电通知；点击进入 [MainActivity]。
     */
    fun showIncomingCallNotification(context: Context, callerName: String, isVideo: Boolean) {
        if (!canPostNotifications(context)) return
        val kind = if (isVideo) "邀请你视频通话" else "邀请你语音通话"
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            // A call intent carries only EXTRA_IS_CALL, with no peer ID or title.
            putExtra(EXTRA_IS_CALL, true)
        }
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pending = PendingIntent.getActivity(
            context,
            "call".hashCode(),
            intent,
            pendingFlags,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_CALL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(callerName.ifBlank { "星语" })
            .setContentText(kind)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        notifyWithPermissionCheck(context, "call".hashCode(), notification)
    }

    private fun notifyWithPermissionCheck(context: Context, id: Int, notification: Notification) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // runCatching discards any exception thrown by notify, so a failed post is silent and
            // never reaches the caller.
            runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
        }
    }
}
