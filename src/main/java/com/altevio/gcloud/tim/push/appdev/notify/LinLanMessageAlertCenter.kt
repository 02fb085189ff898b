/*
 * Watches incoming IM messages once `start` runs and decides, for each one, whether to play a
 * short sound, post a system notification or do nothing. A process lifecycle observer keeps
 * `appInForeground` current, and `setActiveConversation` keeps `activeConversationId` current;
 * `handleIncoming` reads both. A mutex makes sound playback run one at a time, and only the latest
 * `MediaPlayer` is kept.
 */
package com.altevio.gcloud.tim.push.appdev.notify

import android.app.Application
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.altevio.gcloud.tim.push.appdev.LinLanAppContainer
import com.altevio.gcloud.tim.push.appdev.R
import com.altevio.gcloud.tim.push.appdev.im.LinLanImManager
import com.tencent.imsdk.v2.V2TIMElem
import com.tencent.imsdk.v2.V2TIMMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [类型] object
 * [描述] 全局消息提醒：收集 [LinLanImManager.incomingMessage]，统一处理前台消息音/后台系统通知。
 */
object LinLanMessageAlertCenter {

    /** 当前正在查看的会话 id；前台时新消息属于该会话则不播提示音。 */
    @Volatile
    var activeConversationId: String? = null

    /**
     * Runs on the main thread, so lifecycle updates, message handling and `MediaPlayer` calls
     * share one thread. `SupervisorJob` stops one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The first `start` call sets this, so later calls return early and do not add a second
     * observer or collector.
     */
    private var started = false
    /**
     * Holds the latest player so the next sound can release it. The completion listener clears it.
     */
    private var mediaPlayer: MediaPlayer? = null
    private val soundMutex = Mutex()

    /** 进程前后台状态，由 [ProcessLifecycleOwner] 更新。 */
    @Volatile
    var appInForeground: Boolean = true
        private set

    /**
     * [描述] 启动消息提醒；重复调用忽略。
     */
    fun start(app: Application) {
        if (started) return
        started = true
        // Channels are created before any message can reach `showMessageNotification`.
        LinLanLocalNotifyHelper.ensureChannels(app)
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    appInForeground = true
                }

                override fun onStop(owner: LifecycleOwner) {
                    appInForeground = false
                }
            },
        )
        scope.launch {
            // With `collectLatest`, a new message cancels the handling of the previous one if that
            // is still suspended, for example while waiting on `soundMutex`.
            LinLanImManager.incomingMessage.collectLatest { msg ->
                handleIncoming(app.applicationContext, msg)
            }
        }
    }

    /**
     * [描述] 与聊天会话 id 同步，供前台时判断是否需播声（当前就在该会话则不响）。
     */
    fun setActiveConversation(conversationId: String?) {
        // Blank input is stored as null. For example, " c1 " is stored as "c1" and "   " is stored
        // as null.
        activeConversationId = conversationId?.trim()?.takeIf { it.isNotEmpty() }
    }

    private suspend fun handleIncoming(context: Context, msg: V2TIMMessage) {
        if (msg.isSelf) return
        if (msg.elemType == V2TIMElem.V2TIM_ELEM_TYPE_GROUP_TIPS) return
        val store = LinLanAppContainer.sessionStore()
        val snap = store.currentSession()
        if (!snap.isLoggedIn) return

        // If the mute lookup throws, the message counts as not muted, so the alert still goes out.
        val muted = runCatching { LinLanImManager.isMessageMuted(msg) }.getOrDefault(false)
        val prefs = LinLanAppContainer.appPrefs()
        val convId = LinLanImManager.conversationIdOf(msg)
        val viewingSame = activeConversationId?.isNotBlank() == true && activeConversationId == convId

        // In the background, only a notification is possible, and the sound preference is passed
        // to it.
        if (!appInForeground) {
            if (muted) return
            if (!prefs.messageNotifyEnabled) return
            LinLanLocalNotifyHelper.showMessageNotification(context, msg, prefs.soundNotifyEnabled)
            return
        }

        // In the foreground, only a sound is played, and none plays while the user is viewing that
        // conversation.
        if (muted) return
        if (!prefs.soundNotifyEnabled) return
        if (viewingSame) return
        playMessageSound(context)
    }

    /**
     * Failures from `create`, `setAudioAttributes` or `start` are caught into the `Result`, and
     * the caller ignores it.
     */
    private suspend fun playMessageSound(context: Context): Result<Unit> =
        soundMutex.withLock {
            runCatching {
                // Releasing the previous player first cuts off a sound that is still playing, so
                // sounds never overlap.
                mediaPlayer?.release()
                // `create` returns null if the resource cannot be prepared. In that case the field
                // is set to null and no sound plays.
                val mp = MediaPlayer.create(context, R.raw.new_msg)
                if (mp != null) {
                    mp.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    mp.setOnCompletionListener {
                        it.release()
                        // The identity check stops an older player's completion from clearing a
                        // newer player that replaced it.
                        if (mediaPlayer === it) mediaPlayer = null
                    }
                    mp.start()
                }
                mediaPlayer = mp
            }
        }

    fun messageSoundUri(context: Context): Uri =
        Uri.parse("android.resource://${context.packageName}/${R.raw.new_msg}")
}
