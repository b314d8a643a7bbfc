/*
 * Defines a slider whose range is 0 to 3599, with a rounded multi-color gradient track and a
 * ringed, translucent round thumb. The starting value is the initial argument times ten, clamped
 * into range. Track height, thumb size and padding are all derived from the screen density.
 */
package app.calvofen.ets

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.SeekBar

class HuePalette(context: Context, initial: Float) : SeekBar(context) {
    init {
        val dm = resources.displayMetrics
        val h = (9 * dm.density).toInt()
        val radius = 7 * dm.density
        val pad = radius.toInt()
        max = 3599
        // Clamping here keeps out-of-range input in bounds: 400 gives 4000, which becomes 3599,
        // and a negative value becomes 0.
        progress = (initial * 10).toInt().coerceIn(0, max)
        contentDescription = "Оттенок"
        // The side padding equals the thumb radius, and thumbOffset matches it, so the thumb can
        // reach both track ends without being clipped.
        setPadding(pad, 0, pad, 0)
        minHeight = h
        maxHeight = h
        // The first and last gradient colors are the same, so the two ends of the track match.
        progressDrawable = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                0xFFDD817C.toInt(),
                0xFFDBC178.toInt(),
                0xFFA9C786.toInt(),
                0xFF7AC5C5.toInt(),
                0xFF8C98CD.toInt(),
                0xFFBA8CBF.toInt(),
                0xFFDD817C.toInt()
            )
        ).apply {
            cornerRadius = radius
            setSize(h, h)
        }
        thumb = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setSize((radius * 2f).toInt(), (radius * 2f).toInt())
            setColor(0x44000000)
            setStroke((2f * dm.density).toInt(), Color.WHITE)
        }
        thumbOffset = pad
        // Without this, the track would be drawn with a gap cut around the thumb.
        splitTrack = false
    }
}
