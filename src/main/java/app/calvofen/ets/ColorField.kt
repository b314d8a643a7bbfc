/*
 * Lets the user pick saturation and brightness for a fixed hue by touching a rounded field. The
 * field shades from white to the pure hue horizontally and from unchanged to black vertically,
 * with a ringed thumb filled with the current color. hsv holds the selection; hue() and touches
 * change it and report a new color through selected, while showColor only redraws without calling
 * back. tracking is told true when a gesture starts and false when it ends or is cancelled.
 */
package app.calvofen.ets

import android.content.Context
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View

/**
 * Saturation horizontally, brightness vertically, for the current hue.
 */
class ColorField(
    context: Context,
    initial: Int,
    private val tracking: (Boolean) -> Unit,
    private val selected: (Int) -> Unit,
) : View(context) {
    private val hsv = FloatArray(3).also { Color.colorToHSV(initial, it) }
    /**
     * Full saturation and value keep the right edge showing the undiluted hue whatever the
     * selection is.
     */
    private val pureHue = floatArrayOf(hsv[0], 1f, 1f)
    private var shade = initial
    /**
     * The same 7dp margin is used for drawing and for mapping touches, so the thumb lines up with
     * the finger and stays inside the bounds at the extremes.
     */
    private val inset = resources.displayMetrics.density * 7f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var valueGradient: Shader? = null
    private var fieldGradient: Shader? = null
    /**
     * fieldGradient starts null, so this initial 0 never skips the first build.
     */
    private var renderedHue = 0

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun hue(degrees: Float) {
        hsv[0] = degrees
        pureHue[0] = degrees
        // If saturation or value is 0 the color does not depend on hue, so select() redraws
        // without calling selected.
        select()
    }

    fun showColor(color: Int) {
        Color.colorToHSV(color, hsv)
        pureHue[0] = hsv[0]
        shade = color
        postInvalidateOnAnimation()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The cached horizontal gradient spans the old width, so it must be rebuilt.
        fieldGradient = null
        // A view no larger than twice the inset gets no gradient, and onDraw then draws nothing.
        valueGradient = if (w > inset * 2f && h > inset * 2f) {
            LinearGradient(0f, inset, 0f, h - inset, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP)
        } else {
            null
        }
    }

    override fun onDraw(canvas: Canvas) {
        val value = valueGradient ?: return
        val hue = Color.HSVToColor(pureHue)
        if (fieldGradient == null || renderedHue != hue) {
            val horizontal = LinearGradient(inset, 0f, width - inset, 0f, Color.WHITE, hue, Shader.TileMode.CLAMP)
            // MODULATE multiplies the two, so the top row is the white-to-hue gradient and the
            // bottom row is black.
            fieldGradient = ComposeShader(horizontal, value, BlendMode.MODULATE)
            renderedHue = hue
        }
        val radius = 8f * resources.displayMetrics.density
        paint.shader = fieldGradient
        paint.color = Color.WHITE
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, paint)
        paint.shader = null

        // With density 2 the inset is 14; on a 200-wide view saturation 0.5 gives x = 14 + 172 ×
        // 0.5 = 100.
        val x = inset + (width - 2f * inset) * hsv[1]
        val y = inset + (height - 2f * inset) * (1f - hsv[2])
        paint.color = Color.BLACK
        canvas.drawCircle(x, y, 7f * resources.displayMetrics.density, paint)
        paint.color = Color.WHITE
        canvas.drawCircle(x, y, 6f * resources.displayMetrics.density, paint)
        paint.color = shade
        canvas.drawCircle(x, y, 4.6f * resources.displayMetrics.density, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent.requestDisallowInterceptTouchEvent(true)
                tracking(true)
            }
            // Moves fall through to the position update below.
            MotionEvent.ACTION_MOVE -> Unit
            MotionEvent.ACTION_UP -> parent.requestDisallowInterceptTouchEvent(false)
            MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
                tracking(false)
                return true
            }
            else -> return true
        }
        if (width > inset * 2f && height > inset * 2f) {
            // Touches outside the field are clamped, so dragging past the edge holds saturation or
            // brightness at 0 or 1.
            hsv[1] = ((event.x - inset) / (width - inset * 2f)).coerceIn(0f, 1f)
            hsv[2] = (1f - (event.y - inset) / (height - inset * 2f)).coerceIn(0f, 1f)
            select()
        }
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            // Ending tracking after the last select() means the listener has the final color
            // before the gesture ends.
            tracking(false)
            performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private fun select() {
        val next = Color.HSVToColor(hsv)
        // Clamped touches often map to the same color, and this check keeps selected from firing
        // twice for it.
        if (next != shade) {
            shade = next
            selected(next)
        }
        postInvalidateOnAnimation()
    }
}
