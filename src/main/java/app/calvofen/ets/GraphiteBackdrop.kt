/*
 * Fills its bounds with a dark radial gradient centered on those bounds. The shader is created
 * only in onBoundsChange, so it is rebuilt each time the size or position changes, and draw just
 * fills the bounds rectangle with it.
 */
package app.calvofen.ets

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

class GraphiteBackdrop : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)

    override fun onBoundsChange(bounds: Rect) {
        // RadialGradient rejects a radius of zero or less, which a zero height would produce, so
        // empty bounds keep the previous shader.
        if (bounds.isEmpty) return
        // The radius is 0.58 of the height. For 1000px bounds it is 580px: the first color holds
        // out to 69.6px, blends to the second by 580px, and CLAMP extends the second color into
        // the corners.
        paint.shader = RadialGradient(
            bounds.exactCenterX(),
            bounds.exactCenterY(),
            bounds.height() * 0.58f,
            intArrayOf(
                0xFF171719.toInt(),
                0xFF242425.toInt(),
            ),
            floatArrayOf(0.12f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRect(bounds, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * The gradient colors are fully opaque and cover the whole bounds, so the drawable reports
     * itself as opaque.
     */
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
