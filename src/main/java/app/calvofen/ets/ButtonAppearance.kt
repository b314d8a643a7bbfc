/*
 * Reads the button's transparency and color from SharedPreferences, clamping stored values or
 * falling back to defaults.
 */
package app.calvofen.ets

import android.content.SharedPreferences

object ButtonAppearance {
    const val MIN_TRANSPARENCY = 20
    const val MAX_TRANSPARENCY = 60

    const val MIN_SIZE = 56
    const val MAX_SIZE = 144
    const val DEFAULT_SIZE = 84

    private val designColors = intArrayOf(0xFFFF957A.toInt(), 0xFF4FBFFF.toInt(), 0xFF66E4C1.toInt(), 0xFFA588F8.toInt())

    /**
     * A stored 75 reads as 60, and 5 reads as 20.
     */
    fun transparency(settings: SharedPreferences): Int =
        settings.getInt("transparency", MIN_TRANSPARENCY).coerceIn(MIN_TRANSPARENCY, MAX_TRANSPARENCY)

    fun color(settings: SharedPreferences): Int {
        // A custom color wins; otherwise the chosen design color, falling back to the first one.
        val design = settings.getInt("style", 0)
        return settings.getInt("color", designColors.getOrElse(design) { designColors[0] })
    }
}
