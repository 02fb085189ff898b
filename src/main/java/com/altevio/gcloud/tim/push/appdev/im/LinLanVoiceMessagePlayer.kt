/*
 * Plays at most one voice message at a time through a shared MediaPlayer kept in an atomic
 * reference, with currentMsgId naming the message that owns it. toggle stops whatever is active,
 * then either stays stopped (same id) or prepares a new player asynchronously. Completion, error
 * and stop all end in stop, which detaches and releases the player.
 */
package com.altevio.gcloud.tim.push.appdev.im

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import java.util.concurrent.atomic.AtomicReference

object LinLanVoiceMessagePlayer {
    /**
     * stop takes the player out with getAndSet, so each stored player is handed to just one caller
     * for release.
     */
    private val playerRef = AtomicReference<MediaPlayer?>(null)

    @Volatile
    var currentMsgId: String? = null
        private set

    fun isPlaying(msgId: String?): Boolean {
        // True from the moment prepareAsync is issued, before audio actually starts.
        return !msgId.isNullOrBlank() && currentMsgId == msgId && playerRef.get() != null
    }

    fun toggle(context: Context, msgId: String, pathOrUrl: String) {
        if (msgId.isBlank() || pathOrUrl.isBlank()) {
            return
        }
        // A second tap on the playing message stops it instead of restarting it.
        if (currentMsgId == msgId) {
            stop()
            return
        }
        stop()
        val player = MediaPlayer()
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            player.setDataSource(pathOrUrl)
            player.setOnCompletionListener {
                stop()
            }
            player.setOnErrorListener { _, _, _ ->
                stop()
                true
            }
            player.setOnPreparedListener { mp ->
                currentMsgId = msgId
                playerRef.set(player)
                mp.start()
            }
            player.prepareAsync()
            // The ref and id are set at once so a still-preparing player can be stopped or
            // toggled.
            playerRef.set(player)
            currentMsgId = msgId
        } catch (e: Exception) {
            // On failure the new player is released and shared state cleared before rethrowing as
            // IllegalStateException.
            runCatching { player.release() }
            if (playerRef.get() === player) {
                playerRef.set(null)
            }
            currentMsgId = null
            throw IllegalStateException("语音播放失败")
        }
    }

    fun stop() {
        val player = playerRef.getAndSet(null)
        currentMsgId = null
        player?.let {
            // stop can throw on a player that is still preparing; that is swallowed so release
            // still runs.
            runCatching {
                if (it.isPlaying) {
                    it.stop()
                }
            }
            runCatching { it.release() }
        }
    }
}
