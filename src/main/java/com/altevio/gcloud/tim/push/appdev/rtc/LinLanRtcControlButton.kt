package com.altevio.gcloud.tim.push.appdev.rtc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageButton

/**
 * The call screen's round toggle buttons (mic, speaker, flip, camera, minimize): an ImageButton that
 * draws its contentDescription as a word on a circle, light when selected (muted mic, speaker on,
 * camera off), translucent otherwise.
 */
class LinLanRtcControlButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ImageButton(context, attrs) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, resources.displayMetrics)
    }

    init {
        background = null
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        fill.color = if (isSelected) 0xFFECEFF1.toInt() else 0x40FFFFFF
        canvas.drawCircle(cx, cy, minOf(cx, cy), fill)
        super.onDraw(canvas)
        val label = contentDescription?.toString().orEmpty()
        if (label.isEmpty()) return
        text.color = if (isSelected) 0xFF263238.toInt() else Color.WHITE
        canvas.drawText(label, cx, cy - (text.descent() + text.ascent()) / 2, text)
    }
}
