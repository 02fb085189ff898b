/*
 * Records microphone audio into an AAC m4a file in the app cache and reports its path and length.
 * start drops any earlier take. Then stop returns a Result or stopAndDiscard deletes the file.
 * Both reset recorder, outputPath and startedAtMs, which together mark a recording as active.
 * currentLevel and elapsedSec can be polled in between.
 */
package com.altevio.gcloud.tim.push.appdev.im

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import kotlin.math.ln

/**
 * 语音录音器：输出 m4a（AAC + 单声道 + 低码率）。
 */
class LinLanVoiceRecorder(private val context: Context) {

    data class Result(val path: String, val durationSec: Int)

    private var recorder: MediaRecorder? = null
    private var outputPath: String? = null
    private var startedAtMs: Long = 0L

    fun start(): String {
        stopAndDiscard()
        val out = File(
            context.cacheDir,
            "voice_${System.currentTimeMillis()}.m4a",
        ).absolutePath
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        // MediaRecorder needs this order: audio source, then output format, then encoder and its
        // settings, then prepare.
        mr.setAudioSource(MediaRecorder.AudioSource.MIC)
        mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mr.setAudioSamplingRate(16_000)
        mr.setAudioEncodingBitRate(32_000)
        mr.setAudioChannels(1)
        mr.setOutputFile(out)
        // On failure the fields stay unset, so a later stop throws instead of returning a broken
        // file.
        try { mr.prepare(); mr.start() } catch (e: Exception) { mr.release(); throw e }
        recorder = mr
        outputPath = out
        startedAtMs = System.currentTimeMillis()
        return out
    }

    /** 实时音量（0.08~1），按对数曲线映射最大振幅。 */
    fun currentLevel(): Float {
        val mr = recorder ?: return 0.08f
        val amp = runCatching { mr.maxAmplitude }.getOrDefault(0)
        // maxAmplitude reports 0 on the first read after start, so silence gets a slightly higher
        // floor than idle.
        if (amp <= 0) return 0.12f
        // Example: amplitude 1000 gives ln(1001)/ln(32768) ≈ 6.91/10.40 ≈ 0.66; amplitude 1 gives
        // about 0.07, raised to 0.08.
        val curve = (ln(amp + 1.0) / ln(32768.0)).toFloat()
        return curve.coerceIn(0.08f, 1f)
    }

    fun elapsedSec(): Int {
        if (startedAtMs <= 0L) return 0
        // Truncates to whole seconds, e.g. 1999 ms gives 1.
        return ((System.currentTimeMillis() - startedAtMs) / 1000L).toInt()
    }

    /** @throws IllegalStateException 未在录音或说话太短 */
    fun stop(): Result {
        val path = outputPath ?: throw IllegalStateException("未在录音")
        // Measured before stopping so teardown time is not counted.
        val duration = elapsedSec()
        // stop throws when nothing was captured; that is ignored so release below still runs.
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        outputPath = null
        startedAtMs = 0L
        // State is already reset, so a too-short take leaves the recorder idle with its file
        // deleted.
        if (duration < MIN_DURATION_SEC) {
            File(path).delete()
            throw IllegalStateException("说话时间太短")
        }
        // Only the reported length is capped at 60; the file keeps everything recorded.
        return Result(path = path, durationSec = duration.coerceAtMost(MAX_DURATION_SEC))
    }

    fun stopAndDiscard() {
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        outputPath?.let { File(it).delete() }
        outputPath = null
        startedAtMs = 0L
    }

    companion object {
        const val MIN_DURATION_SEC = 1
        const val MAX_DURATION_SEC = 60
    }
}
