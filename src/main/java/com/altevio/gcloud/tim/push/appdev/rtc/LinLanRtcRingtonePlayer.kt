/*
 * Plays a looping dialing or ringing sound for a call, falling back to a repeating system tone
 * when the bundled sound cannot be started. Each play call first runs stop, so earlier sounds are
 * torn down before a new one begins. The player, the tone generator and the self-rescheduling
 * main-thread task live in shared singleton fields that stop clears.
 */
package com.altevio.gcloud.tim.push.appdev.rtc

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import com.altevio.gcloud.tim.push.appdev.R

object LinLanRtcRingtonePlayer {
    private val mainHandler = Handler(Looper.getMainLooper())

    private var mediaPlayer: MediaPlayer? = null
    private var toneGenerator: ToneGenerator? = null
    private var toneRunnable: Runnable? = null

    fun play(context: Context, kind: Kind) {
        // Releases any earlier player or tone so repeated play calls do not overlap sounds or leak
        // players.
        stop()
        val resId = when (kind) {
            Kind.OUTGOING -> R.raw.phone_dialing
            Kind.INCOMING -> R.raw.phone_ringing
        }
        // A null result from MediaPlayer.create and any thrown exception both count as not created
        // and lead to the tone fallback.
        val playerCreated = runCatching {
            val player = MediaPlayer.create(context, resId)
            if (player != null) {
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                player.isLooping = true
                player.start()
                mediaPlayer = player
                true
            } else {
                false
            }
        }.getOrDefault(false)

        if (!playerCreated) {
            startToneFallback(kind)
        }
    }

    fun stop() {
        runCatching {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        }
        mediaPlayer = null
        // Removing the callback ends the tone loop, since the task otherwise keeps reposting
        // itself.
        toneRunnable?.let(mainHandler::removeCallbacks)
        toneRunnable = null
        runCatching {
            toneGenerator?.release()
        }
        toneGenerator = null
    }

    private fun startToneFallback(kind: Kind) {
        val tone = when (kind) {
            Kind.OUTGOING -> ToneGenerator.TONE_SUP_RINGTONE
            Kind.INCOMING -> ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD
        }
        // The volume of 80 is on ToneGenerator's 0 to 100 scale.
        toneGenerator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
        val task = ToneRepeatTask(tone)
        toneRunnable = task
        mainHandler.post(task)
    }

    enum class Kind {
        OUTGOING,
        INCOMING,
    }

    private class ToneRepeatTask(
        private val toneType: Int,
    ) : Runnable {
        override fun run() {
            runCatching {
                toneGenerator?.startTone(toneType, 800)
            }
            // Each run plays 800 ms of tone and reposts itself 1600 ms later, giving 800 ms on and
            // 800 ms off.
            mainHandler.postDelayed(this, 1600L)
        }
    }
}
