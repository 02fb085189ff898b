/*
 * Keeps at most one call overlay on screen, because show always calls hide before building a new
 * one. The manager, view and ticker fields are filled only after addView succeeds, and hide reads
 * and clears them. While the window is up, a Runnable on the main thread rewrites its label every
 * second from LinLanRtcCallManager's status and elapsed seconds, until hide removes it.
 * DragListener shares the window's LayoutParams: it moves the window by changing them, and it
 * turns a touch that stayed still into performClick, whose listener restores the call screen.
 */
package com.altevio.gcloud.tim.push.appdev.rtc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.TextView
import kotlin.math.abs

/**
 * The minimized call: a small overlay window (TYPE_APPLICATION_OVERLAY) showing the peer's name and
 * the call clock. It can be dragged; a tap brings back the full call screen through
 * LinLanRtcCallManager.restoreCallUi. Needs the "display over other apps" permission.
 */
object LinLanCallFloatWindow {
    /**
     * Bound to the main looper, so the ticker's view updates and its rescheduling run on the UI
     * thread whichever thread calls show.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * These three stay null until show has actually added a view; hide treats null as nothing to
     * remove.
     */
    private var windowManager: WindowManager? = null
    private var floatView: TextView? = null
    private var ticker: Runnable? = null

    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun requestOverlayPermission(activity: Activity) {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${activity.packageName}"),
        )
        // If no activity handles the settings intent, the failure is swallowed and nothing opens.
        runCatching { activity.startActivity(intent) }
    }

    fun show(context: Context, name: String, isVideo: Boolean) {
        // Removing any previous window first keeps a second show from leaving an orphaned overlay
        // with its own ticker.
        hide()
        val app = context.applicationContext
        // Without the overlay permission, show quietly does nothing; callers are expected to check
        // canDrawOverlays or request the permission first.
        if (!canDrawOverlays(app)) return
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return
        val density = app.resources.displayMetrics.density
        // Converts 12 dp to pixels; at density 2.0 this is 24 px of padding on each side.
        val pad = (12 * density).toInt()
        val kind = if (isVideo) "视频通话" else "语音通话"
        val view = TextView(app).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {
                cornerRadius = 12 * density
                setColor(0xE6263238.toInt())
            }
            contentDescription = "$kind $name，点按返回通话"
        }
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            // Before Android O, TYPE_APPLICATION_OVERLAY does not exist, so the older phone-level
            // type is used.
            WindowManager.LayoutParams.TYPE_PHONE
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // With END gravity, x is the distance from the right edge, so x = 16 dp and y = 96 dp
            // place the window near the top-right corner.
            gravity = Gravity.TOP or Gravity.END
            x = (16 * density).toInt()
            y = (96 * density).toInt()
        }
        view.setOnClickListener { LinLanRtcCallManager.restoreCallUi(app) }
        view.setOnTouchListener(DragListener(wm, params, ViewConfiguration.get(app).scaledTouchSlop))
        // If addView fails, the fields stay null, so the next hide has nothing to remove and no
        // ticker is started.
        if (runCatching { wm.addView(view, params) }.isFailure) return
        windowManager = wm
        floatView = view

        val tick = object : Runnable {
            override fun run() {
                // Shows the connected time only in the ACCEPT state; while ringing, it shows the
                // waiting text instead.
                val clock = if (LinLanRtcCallManager.status.value == LinLanRtcCallStatus.ACCEPT) {
                    LinLanRtcSignalingPayload.formatClock(LinLanRtcCallManager.connectedElapsedSec())
                } else {
                    "等待接听…"
                }
                view.text = "$kind · $name\n$clock"
                // Reposts itself, so the loop runs until hide removes this exact Runnable.
                mainHandler.postDelayed(this, 1000L)
            }
        }
        ticker = tick
        // The first run happens right away, so the label is filled before the first one-second
        // delay.
        tick.run()
    }

    fun hide() {
        ticker?.let(mainHandler::removeCallbacks)
        ticker = null
        val view = floatView
        val wm = windowManager
        // The fields are cleared before removeView, so even if removal throws, the object is left
        // in its no-window state.
        floatView = null
        windowManager = null
        if (view != null && wm != null) runCatching { wm.removeView(view) }
    }

    /** Moves the window with the finger; a touch that does not move past the slop is a click. */
    private class DragListener(
        private val wm: WindowManager,
        private val params: WindowManager.LayoutParams,
        private val slop: Int,
    ) : View.OnTouchListener {
        private var downX = 0f
        private var downY = 0f
        private var startX = 0
        private var startY = 0
        private var dragging = false

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    startX = params.x
                    startY = params.y
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    // Once the finger passes the slop on either axis, the touch counts as a drag
                    // until the next ACTION_DOWN; with a slop of 16 px, a 10 px wobble stays a
                    // tap.
                    if (!dragging && (abs(dx) > slop || abs(dy) > slop)) dragging = true
                    if (dragging) {
                        // Gravity END: x grows leftwards.
                        params.x = startX - dx.toInt()
                        params.y = startY + dy.toInt()
                        runCatching { wm.updateViewLayout(v, params) }
                    }
                }
                MotionEvent.ACTION_UP -> if (!dragging) v.performClick()
            }
            // Every event is consumed, so the click listener fires only through the performClick
            // above.
            return true
        }
    }
}
