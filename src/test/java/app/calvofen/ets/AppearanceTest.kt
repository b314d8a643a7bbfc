package app.calvofen.ets

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppearanceTest {
    private val app = Device.app
    private val settings = app.getSharedPreferences("appearance", 0)

    @Test
    fun panelStoresWhatTheMainButtonShows() {
        val activity = Device.launch()
        val main = activity.window.decorView.find<FocusButton>().single()
        activity.icon("Внешний вид")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val panel = activity.window.decorView
        assertTrue(panel.find<FocusButton>().single().live)

        panel.find<RadioGroup>().single().check(3)
        val field = panel.find<ColorField>().single()
        field.touch(MotionEvent.ACTION_DOWN, field.width / 2f, field.height / 2f)
        field.touch(MotionEvent.ACTION_UP, field.width / 2f, field.height / 2f)
        val chosen = settings.getInt("color", 0)
        val transparency = panel.find<SeekBar>().single { it !is HuePalette }
        transparency.progress = 20
        shadowOf(transparency).onSeekBarChangeListener.onStopTrackingTouch(transparency)
        panel.find<Switch>().single().performClick()
        activity.icon("Назад")!!.performClick()

        assertTrue(main.isAttachedToWindow)
        assertEquals(2, settings.getInt("style", 0))
        assertEquals(chosen, ButtonAppearance.color(settings))
        assertEquals(40, ButtonAppearance.transparency(settings))
        assertFalse(settings.getBoolean("motion", true))

        activity.icon("Внешний вид")!!.performClick()
        activity.icon("Исходный цвет")!!.performClick()
        assertEquals(0xFF66E4C1.toInt(), ButtonAppearance.color(settings))
    }

    @Test
    fun buttonAppearanceRules() {
        assertEquals(20, ButtonAppearance.transparency(settings))
        settings.edit().putInt("transparency", 80).commit()
        assertEquals(60, ButtonAppearance.transparency(settings))
        settings.edit().putInt("transparency", 5).putInt("style", 9).commit()
        assertEquals(20, ButtonAppearance.transparency(settings))
        assertEquals(0xFFFF957A.toInt(), ButtonAppearance.color(settings))
        settings.edit().putInt("style", 1).putInt("color", Color.RED).commit()
        assertEquals(Color.RED, ButtonAppearance.color(settings))
    }

    @Test
    fun colorFieldPicksSaturationAndBrightness() {
        val picked = mutableListOf<Int>()
        val field = ColorField(app, Color.RED, {}) { picked += it }
        FrameLayout(app).addView(field)
        val inset = 7f * app.resources.displayMetrics.density
        field.layout(0, 0, (inset * 2 + 200).toInt(), (inset * 2 + 100).toInt())
        field.touch(MotionEvent.ACTION_DOWN, inset + 50, inset + 25)
        field.touch(MotionEvent.ACTION_UP, inset + 50, inset + 25)
        assertEquals(listOf(Color.HSVToColor(floatArrayOf(0f, 0.25f, 0.75f))), picked)
        field.touch(MotionEvent.ACTION_DOWN, inset + 50, inset + 25)
        field.showColor(Color.BLUE)
        assertEquals(1, picked.size)

        val small = ColorField(app, Color.RED, {}) { picked += it }
        FrameLayout(app).addView(small)
        small.layout(0, 0, (inset * 2).toInt(), (inset * 2).toInt())
        small.touch(MotionEvent.ACTION_DOWN, 1f, 1f)
        assertEquals(1, picked.size)
    }

    @Test
    fun lotusArtBottomFollowsFitAndLimit() {
        val art = LotusArt(app, Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888))
        val raise = 9 * app.resources.displayMetrics.density
        art.layout(0, 0, 436, 1000)
        assertEquals((1000 - 281f) / 2 - raise + 281f, art.artBottom, 0.01f)
        art.limitDisplayHeight(140.5f)
        assertEquals((1000 - 140.5f) / 2 - raise + 140.5f, art.artBottom, 0.01f)
    }
}
