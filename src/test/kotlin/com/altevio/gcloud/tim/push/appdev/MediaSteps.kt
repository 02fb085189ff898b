package com.altevio.gcloud.tim.push.appdev

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * The device's media side, for the chat tests and the start command: the system picker, the
 * microphone under the talk button, a picked video's frames and the players' clips. A test or the
 * start command that uses it runs with the shadows [PickedVideoFrames] and [RecordingMediaRecorder]
 * and calls [useDeviceMedia] first. Every clip lasts 60 s, longer than a call rings: Robolectric's
 * player spins without end once a looping clip (the ringback) runs out.
 */
fun useDeviceMedia() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }

/** The system picker the app just opened hands over [file], as a file:// URI. */
fun AppDriver.answerPicker(file: File) {
    val shadowActivity = shadowOf(activity)
    until("the picker to open") { shadowActivity.peekNextStartedActivityForResult() != null }
    shadowActivity.receiveResult(shadowActivity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    step()
}

/**
 * Holds the talk button ("按住 说话") for [seconds], then lifts the finger; with [cancel], the
 * finger slides up 160 dp first, as a user cancelling the recording does.
 */
fun AppDriver.talk(seconds: Double, cancel: Boolean = false) {
    relayout()
    val node = activityNodes().last { "按住 说话" in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
    val x = node.positionInWindow.x + node.size.width / 2f
    val y = node.positionInWindow.y + node.size.height / 2f
    val down = SystemClock.uptimeMillis()
    fun touch(action: Int, atY: Float) {
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, atY, 0)
        event.source = InputDevice.SOURCE_TOUCHSCREEN
        activity.window.decorView.dispatchTouchEvent(event)
        step()
    }
    touch(MotionEvent.ACTION_DOWN, y)
    // A finger on glass never rests still: it moves a little at once (a move to the same place is no event).
    touch(MotionEvent.ACTION_MOVE, y - 1)
    see("松开 发送")
    val until = System.currentTimeMillis() + (seconds * 1_000).toLong()
    while (System.currentTimeMillis() < until) step()
    val liftAt = if (cancel) y - 160 * activity.resources.displayMetrics.density else y
    if (cancel) {
        touch(MotionEvent.ACTION_MOVE, liftAt)
        see("松开手指，取消发送")
    }
    touch(MotionEvent.ACTION_UP, liftAt)
}

/** The picked video's first frame (Robolectric's retriever only knows frames registered for a path). */
@Implements(MediaMetadataRetriever::class)
class PickedVideoFrames : ShadowMediaMetadataRetriever() {
    @Implementation
    override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
}

/** A recorder that leaves its file behind when stopped, as a device's does. */
@Implements(MediaRecorder::class)
class RecordingMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(ByteArray(256))
    }
}
