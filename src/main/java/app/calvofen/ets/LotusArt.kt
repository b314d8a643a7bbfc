/*
 * Draws one fixed crop of a bitmap, recolored by a color-matrix filter and kept out of
 * accessibility. The crop is scaled to fit both the view size and an optional height cap, centered
 * horizontally, and raised 9dp above vertical center. onSizeChanged and limitDisplayHeight both
 * recompute the target rectangle, onDraw only reads it, and artBottom exposes the bottom edge of
 * the drawn area.
 */
package app.calvofen.ets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import kotlin.math.min

class LotusArt(context: Context, private val bitmap: Bitmap) : View(context) {
    /**
     * The crop is 872 by 562 bitmap pixels.
     */
    private val source = Rect(76, 443, 948, 1005)
    private val destination = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var heightLimit = Float.POSITIVE_INFINITY
    /**
     * This reads 0 until the first size change has laid the art out.
     */
    val artBottom: Float
        get() = destination.bottom

    init {
        // The RGB output is fixed at 157, 150, 160 for every pixel. Alpha is computed as 0.43R +
        // 1.43G + 0.14B - 65 from the source pixel and clamped to 0..255, so white (510 - 65)
        // becomes fully opaque and black (-65) becomes fully transparent.
        paint.colorFilter = ColorMatrixColorFilter(floatArrayOf(
            0f, 0f, 0f, 0f, 157f,
            0f, 0f, 0f, 0f, 150f,
            0f, 0f, 0f, 0f, 160f,
            0.43f, 1.43f, 0.14f, 0f, -65f
        ))
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        fitArt(w, h)
    }

    fun limitDisplayHeight(maxHeight: Float) {
        // Returning on an unchanged limit skips an extra refit and redraw.
        if (heightLimit == maxHeight) return
        heightLimit = maxHeight
        fitArt(width, height)
        invalidate()
    }

    private fun fitArt(w: Int, h: Int) {
        // The scale is the smaller of the width and height ratios, with the height capped by the
        // limit. For a 1080x800 view with no limit, the ratios are 1.2385 and 1.4235, so 1.2385
        // gives 1080x696. A zero-size view gives an empty rectangle.
        val scale = min(w.toFloat() / source.width().toFloat(), min(h.toFloat(), heightLimit) / source.height().toFloat())
        val scaledWidth = source.width() * scale
        val scaledHeight = source.height() * scale
        // The 9dp lift is in pixels from the density, so the top of the art can go above the view
        // when the art nearly fills the height.
        val originY = (h - scaledHeight) / 2f - resources.displayMetrics.density * 9
        destination.set((w - scaledWidth) / 2f, originY, (w + scaledWidth) / 2f, originY + scaledHeight)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawBitmap(bitmap, source, destination, paint)
    }
}
