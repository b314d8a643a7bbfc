package app.calvofen.ets

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = Device.app

    private fun MainActivity.status() = window.decorView.find<TextView>().single()

    @Test
    fun startShowsTheMainScreen() {
        val activity = Device.launch()
        val root = activity.window.decorView
        assertTrue(root.background is GraphiteBackdrop)
        assertEquals(1, root.find<LotusArt>().size)
        assertFalse(root.find<FocusButton>().single().live)
        assertEquals("Нужно подключение для проверки пробного периода", activity.status().text)
        assertTrue(activity.icon("Внешний вид")!!.drawable is EtSIcon)
        assertTrue(activity.icon("Поделиться")!!.drawable is EtSIcon)
        assertNull(activity.icon("Отчёт о сбое"))
    }

    @Test
    fun tapWithoutActiveTrialRefreshesAndStaysOff() {
        Device.startTrialStandIn()
        val activity = Device.launch()
        val button = activity.window.decorView.find<FocusButton>().single()
        button.performClick()
        assertEquals("Проверка пробного периода…", activity.status().text)
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.status().text != "Проверка пробного периода…") break
            Thread.sleep(50)
        }
        assertEquals("Нужно подключение для проверки пробного периода", activity.status().text)
        assertFalse(button.live)
        assertTrue(app.getSharedPreferences("trial", 0).all.isEmpty())
    }

    @Test
    fun sessionLeftOpenShowsInterruptedReport() {
        Diagnostics(app).session(true)
        val activity = Device.launch()
        activity.icon("Отчёт о сбое")!!.performClick()
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertEquals(Diagnostics(app).latestReport()!!.asText(), message)
        assertTrue(message.contains("Сбой: INTERRUPTED"))
    }

    @Test
    fun shareSendsTheAppFileAndInviteLink() {
        val activity = Device.launch()
        activity.icon("Поделиться")!!.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(ApkShareProvider.TYPE, send.type)
        assertEquals(Trial(app).inviteLink(), send.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertArrayEquals(File(app.applicationInfo.sourceDir).readBytes(),
            app.contentResolver.openInputStream(stream)!!.use { it.readBytes() })
    }

    @Test
    fun focusButtonTapHoldAndAccessibility() {
        val button = Device.launch().window.decorView.find<FocusButton>().single()
        var taps = 0
        var holds = 0
        button.onTap = { taps++ }
        button.onHold = { holds++ }
        button.touch(MotionEvent.ACTION_DOWN)
        button.touch(MotionEvent.ACTION_UP)
        assertEquals(1 to 0, taps to holds)

        button.touch(MotionEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FocusButton.HOLD_MS))
        button.touch(MotionEvent.ACTION_UP)
        assertEquals(1 to 1, taps to holds)

        assertEquals("Фокус выключен", button.contentDescription)
        button.live = true
        assertEquals("Фокус включён", button.contentDescription)
    }

    @Test
    fun focusButtonDragsOnlyInOverlayMode() {
        val activity = Device.launch()
        val far = 50f + 3 * android.view.ViewConfiguration.get(activity).scaledTouchSlop
        val drags = mutableListOf<Pair<Float, Float>>()
        var drops = 0
        val overlay = FocusButton(activity, true).apply { onDrag = { x, y -> drags += x to y }; onDrop = { drops++ } }
        for (end in listOf(MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, -1)) {
            overlay.touch(MotionEvent.ACTION_DOWN)
            overlay.touch(MotionEvent.ACTION_MOVE, far, 50f)
            if (end < 0) overlay.setOverlayVisible(false) else overlay.touch(end, far, 50f)
        }
        assertEquals(List(3) { far - 50f to 0f }, drags)
        assertEquals(3, drops)

        var moved = false
        var tapped = false
        val inline = FocusButton(activity, false).apply { onDrag = { _, _ -> moved = true }; onTap = { tapped = true } }
        inline.touch(MotionEvent.ACTION_DOWN)
        inline.touch(MotionEvent.ACTION_MOVE, far, 50f)
        inline.touch(MotionEvent.ACTION_UP, far, 50f)
        assertFalse(moved || tapped)
    }

    @Test
    fun diagnosticsKeepsFiveOwnFramesAndReportsAnInterruptionOnce() {
        val diagnostics = Diagnostics(app)
        val error = Throwable().apply {
            stackTrace = Array(8) { StackTraceElement(if (it % 4 == 0) "java.lang.Thread" else "app.calvofen.ets.Trial", "refresh", "Trial.kt", it) }
        }
        diagnostics.record(Diagnostics.Failure.VPN_START, error)
        val lines = diagnostics.latestReport()!!.asText().lines()
        assertEquals(listOf("EtS 0.1.12", "Android API 35"), lines.take(2))
        assertTrue(lines[2].startsWith("Устройство: "))
        assertEquals("Сбой: VPN_START", lines[3])
        assertEquals(listOf(1, 2, 3, 5, 6).map { "app.calvofen.ets.Trial.refresh:$it" }, lines.drop(4))

        diagnostics.session(true)
        assertTrue(diagnostics.recoverInterruptedSession())
        assertFalse(diagnostics.recoverInterruptedSession())
        assertEquals("INTERRUPTED", diagnostics.latestReport()!!.failure)
    }
}
