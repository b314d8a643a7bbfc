package app.calvofen.ets

import android.app.Application
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import java.io.File
import java.net.URI
import java.net.Socket
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The phone the tests run as: a device always has an ANDROID_ID and a boot count. */
object Device {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun setUp(androidId: String = "5f2c9a0e1b3d4c6a", boot: Int? = 3) {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        if (boot != null) Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, boot)
    }

    /** Opens the app as the launcher does, through the manifest's launcher intent. */
    fun launch(): MainActivity {
        setUp()
        val intent = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<MainActivity>
        return Robolectric.buildActivity(launcher, intent).setup().get()
    }

    /** Starts stubs/TrialServer.java on the port that ets.trial.url names, once for this JVM. */
    fun startTrialStandIn() {
        val port = URI(BuildConfig.TRIAL_URL).port
        if (listening(port)) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "stubs/TrialServer.java", "$port").inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        repeat(300) { if (listening(port)) return; Thread.sleep(100) }
        error("trial stand-in did not start")
    }

    private fun listening(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
}

fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())

inline fun <reified T : View> View.find(): List<T> = tree().filterIsInstance<T>()

fun View.touch(action: Int, x: Float = 50f, y: Float = 50f) = dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

/** The icon button with this description, or null when the screen has none. */
fun MainActivity.icon(description: String) =
    window.decorView.find<ImageButton>().singleOrNull { it.contentDescription == description }
