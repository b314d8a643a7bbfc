/*
 * Draws one of several line icons, chosen by a Kind value, on a 24-unit grid stretched to fit the
 * drawable's bounds. draw saves the canvas, moves the origin to the bounds' top-left, scales by
 * width/24 and height/24, strokes the shape for the kind with one shared round-capped paint, and
 * then restores the canvas. Alpha and color filter changes go to that paint, so they affect every
 * later draw, and both intrinsic dimensions report the size passed in.
 */
package app.calvofen.ets

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class EtSIcon(
    private val kind: Kind,
    private val size: Int,
    color: Int
) : Drawable() {
    enum class Kind { BACK, CLOSE, DOWN, RESET, SLIDERS, EXCLUSIONS, PAYMENT, SHARE, HELP, SEARCH, BELL, WARNING, CHECK }

    /**
     * Stroke width is in grid units, so it grows with the bounds: 48px bounds give a 3.5px line.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        strokeWidth = 1.75f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        style = Paint.Style.STROKE
    }

    override fun draw(canvas: Canvas) {
        // Saving here and restoring at the end keeps the translate and scale from leaking into the
        // caller's later drawing on the same canvas.
        val state = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // For 48x48 bounds both factors are 2, so grid point (12,12) lands 24px right of and 24px
        // below the bounds' top-left; non-square bounds stretch the shape unevenly.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        when (kind) {
            Kind.BACK -> {
                canvas.drawLine(14f, 5f, 7f, 12f, paint)
                canvas.drawLine(7f, 12f, 14f, 19f, paint)
            }
            Kind.CLOSE -> {
                canvas.drawLine(6f, 6f, 18f, 18f, paint)
                canvas.drawLine(6f, 18f, 18f, 6f, paint)
            }
            Kind.DOWN -> {
                canvas.drawLine(6.5f, 9.5f, 12f, 14.5f, paint)
                canvas.drawLine(12f, 14.5f, 17.5f, 9.5f, paint)
            }
            Kind.RESET -> {
                // A 285-degree sweep starting at 225 degrees leaves a 75-degree gap, and the two
                // lines meeting at (5,11) draw a corner at the left of the circle.
                canvas.drawArc(5f, 5f, 19f, 19f, 225f, 285f, false, paint)
                canvas.drawLine(5f, 6f, 5f, 11f, paint)
                canvas.drawLine(5f, 11f, 10f, 11f, paint)
            }
            Kind.SLIDERS -> {
                canvas.drawLine(4f, 7f, 20f, 7f, paint)
                canvas.drawLine(8f, 5f, 8f, 9f, paint)
                canvas.drawLine(4f, 12f, 20f, 12f, paint)
                canvas.drawLine(16f, 10f, 16f, 14f, paint)
                canvas.drawLine(4f, 17f, 20f, 17f, paint)
                canvas.drawLine(11f, 15f, 11f, 19f, paint)
            }
            Kind.EXCLUSIONS -> {
                canvas.drawRoundRect(4f, 4f, 20f, 20f, 4f, 4f, paint)
                canvas.drawLine(8f, 12f, 16f, 12f, paint)
            }
            Kind.PAYMENT -> {
                canvas.drawRoundRect(3.5f, 5.5f, 20.5f, 18.5f, 3f, 3f, paint)
                canvas.drawLine(4f, 10f, 20f, 10f, paint)
                canvas.drawLine(8f, 14.5f, 10.2f, 14.5f, paint)
            }
            Kind.SHARE -> {
                canvas.drawLine(12f, 4f, 12f, 14f, paint)
                canvas.drawLine(12f, 4f, 9f, 7f, paint)
                canvas.drawLine(12f, 4f, 15f, 7f, paint)
                // shareTray is built once when the object is created, so every draw reuses the
                // same path.
                canvas.drawPath(shareTray, paint)
            }
            Kind.HELP -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                canvas.drawArc(9f, 7f, 15f, 13f, 180f, 235f, false, paint)
                canvas.drawLine(13.7f, 12.4f, 12f, 14.3f, paint)
                // With the round cap, this point draws a dot whose diameter is the 1.75-unit
                // stroke width.
                canvas.drawPoint(12f, 17.3f, paint)
            }
            Kind.SEARCH -> {
                canvas.drawCircle(10f, 10f, 5.5f, paint)
                canvas.drawLine(14f, 14f, 20f, 20f, paint)
            }
            Kind.BELL -> {
                canvas.drawArc(6f, 4f, 18f, 16f, 180f, 180f, false, paint)
                canvas.drawLine(6f, 10f, 5f, 16f, paint)
                canvas.drawLine(18f, 10f, 19f, 16f, paint)
                canvas.drawLine(5f, 16f, 19f, 16f, paint)
                canvas.drawArc(9f, 16f, 15f, 22f, 25f, 130f, false, paint)
            }
            Kind.WARNING -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                canvas.drawLine(12f, 7f, 12f, 12.5f, paint)
                canvas.drawPoint(12f, 16.5f, paint)
            }
            Kind.CHECK -> {
                canvas.drawLine(5f, 12f, 9f, 16f, paint)
                canvas.drawLine(9f, 16f, 19f, 6f, paint)
            }
        }
        canvas.restoreToCount(state)
    }

    /**
     * The path is open: it runs from (7,11) down and around to (17,11), rounding each corner with
     * a quadratic curve, and leaves a gap at the top where the arrow's shaft passes.
     */
    private val shareTray = Path().apply {
        moveTo(7f, 11f)
        lineTo(6f, 11f)
        quadTo(4f, 11f, 4f, 13f)
        lineTo(4f, 18f)
        quadTo(4f, 20f, 6f, 20f)
        lineTo(18f, 20f)
        quadTo(20f, 20f, 20f, 18f)
        lineTo(20f, 13f)
        quadTo(20f, 11f, 18f, 11f)
        lineTo(17f, 11f)
    }
    /**
     * This replaces the alpha of the color set at construction.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    /**
     * Only the strokes cover pixels and the rest of the bounds stay clear, so the drawable reports
     * itself as translucent.
     */
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun getIntrinsicWidth(): Int = size
    override fun getIntrinsicHeight(): Int = size
}
