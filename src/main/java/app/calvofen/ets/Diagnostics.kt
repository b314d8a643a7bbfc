/*
 * Keeps at most one failure in private SharedPreferences and turns it into a short text report.
 * Callers set the session flag while work is running; if it is still set when
 * recoverInterruptedSession runs, an INTERRUPTED failure is recorded and the flag cleared. Each
 * record call overwrites the previous failure and frames, and latestReport adds the app version,
 * API level and a filtered device model.
 */
package app.calvofen.ets

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

/** Keeps only the latest failure locally, with the app's own stack frames. */
class Diagnostics(context: Context) {
    private val prefs = context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)

    enum class Failure { VPN_START, OVERLAY, ROUTING, VPN_REVOKED, INTERRUPTED }

    data class Report(
        val version: String,
        val androidApi: Int,
        val model: String,
        val failure: String,
        val frames: String,
    ) {
        fun asText(): String = buildString {
            appendLine("EtS $version")
            appendLine("Android API $androidApi")
            appendLine("Устройство: $model")
            appendLine("Сбой: $failure")
            // trimEnd drops the newline left by the last appendLine when there are no frames.
            if (frames.isNotEmpty()) append(frames)
        }.trimEnd()
    }

    fun session(open: Boolean) = prefs.edit().putBoolean("session", open).apply()

    fun recoverInterruptedSession(): Boolean {
        if (!prefs.getBoolean("session", false)) return false
        record(Failure.INTERRUPTED)
        session(false)
        return true
    }

    fun record(failure: Failure, exception: Throwable? = null) {
        // Takes up to five of this package's frames, top of stack first, as Class.method:line;
        // with no exception the string is empty.
        val frames = exception?.stackTrace.orEmpty()
            .filter { it.className.startsWith("app.calvofen.ets.") }
            .take(5)
            .joinToString("\n") { "${it.className}.${it.methodName}:${it.lineNumber}" }
        prefs.edit()
            .putString("failure", failure.name)
            .putString("frames", frames)
            .apply()
    }

    fun latestReport(): Report? {
        // Stays null until record has been called once.
        val failure = prefs.getString("failure", null) ?: return null
        return Report(
            BuildConfig.VERSION_NAME,
            Build.VERSION.SDK_INT,
            Build.MODEL.filter { it.isLetterOrDigit() || it in " ._-" }.take(60),
            failure,
            prefs.getString("frames", "").orEmpty(),
        )
    }
}
