/*
 * Draws one rounded arc. While spinning, onDraw moves the start angle and asks for the next
 * animation frame itself, so no timer is needed. show and stop switch both the spinning flag and
 * the visibility.
 */
package ru.cyvezo.transport.utils.circleProgressView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import ru.cyvezo.transport.R

/** A spinner: an arc of the given length in degrees that turns by the spin speed each frame. */
class CircleProgressView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        // A 4 dp stroke, in pixels.
        strokeWidth = 4 * resources.displayMetrics.density
        color = ContextCompat.getColor(context, R.color.colorAccent)
    }
    private val bounds = RectF()
    /**
     * Arc sweep in degrees; 90 draws a quarter circle.
     */
    private var barLength = 90F
    private var spinSpeed = 5F
    private var angle = 0F
    private var isSpinning = true

    fun setSpinningBarLength(length: Float) {
        barLength = length
    }

    fun setSpinSpeed(speed: Float) {
        spinSpeed = speed
    }

    fun show() {
        isSpinning = true
        visibility = VISIBLE
        // Restarts the frame loop that stop ended.
        invalidate()
    }

    fun stop() {
        isSpinning = false
        // No invalidate here: the view is gone and the next onDraw requests no further frame.
        visibility = GONE
    }

    override fun onDraw(canvas: Canvas) {
        val inset = paint.strokeWidth
        // Inset by the stroke width so the stroke, which is centred on the oval's edge, stays
        // inside the view.
        bounds.set(inset, inset, width - inset, height - inset)
        canvas.drawArc(bounds, angle, barLength, false, paint)
        if (isSpinning) {
            // Example: at speed 5, angle 355 becomes 360 % 360 = 0, so it stays within one turn.
            angle = (angle + spinSpeed) % 360
            // Asks for a frame only while spinning; once the flag is off the loop ends after one
            // more draw.
            postInvalidateOnAnimation()
        }
    }
}
