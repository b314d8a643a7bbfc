package app.calvofen.ets

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64

import java.net.URL
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.spec.X509EncodedKeySpec

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

import org.json.JSONObject

/**
 * Client-side trial state. The phone keeps no trial timer of its own: it only
 * caches an RSA-signed grant received over TLS pinned to [R.raw.trial_tls];
 * the signature is checked against the public key bundled with the app
 * ([R.raw.trial_signing]). While the cached grant is valid the countdown is
 * derived from monotonic [SystemClock.elapsedRealtime], so system-clock
 * games neither extend nor shorten it; rebooting invalidates the cache and
 * a fresh check with the server is required.
 */
class Trial(context: Context) {
    private val app = context.applicationContext
    private val prefs: SharedPreferences = app.getSharedPreferences("trial", Context.MODE_PRIVATE)

    /** The user-facing access state derived from the cached signed grant. */
    enum class State { NEEDS_CONNECTION, ACTIVE, EXPIRED }

    private val device: String by lazy {
        val id = checkNotNull(Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID))
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("ets-trial-v1:$id".toByteArray())
        digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Deterministic personal invite URL: the same device always gets the same
     * one. Null when no invite domain is set.
     */
    fun inviteLink(): String? = BuildConfig.INVITE_HOST.takeIf { it.isNotEmpty() }?.let {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("ets-invite-v1:$device".toByteArray())
        "https://$it/i/" + digest.take(12).joinToString("") { b -> "%02x".format(b) }
    }

    private fun boot(): Int =
        Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, -1)

    /** Milliseconds left on the trial, or null when no valid grant is on record. */
    fun remaining(): Long? {
        val boot = boot()
        // elapsedRealtime restarts at boot, so a stored timestamp is meaningful only under the
        // same boot count.
        if (boot < 0 || prefs.getInt("boot", -1) != boot) return null
        val received = prefs.getLong("received", -1)
        val elapsed = SystemClock.elapsedRealtime() - received
        // A timestamp later than now cannot belong to this boot, so it counts as no grant.
        if (received < 0 || elapsed < 0) return null
        // Stored in milliseconds; e.g. 3_600_000 left with 4_000_000 elapsed gives 0, which
        // state() reports as EXPIRED.
        return (prefs.getLong("duration", 0) - elapsed).coerceAtLeast(0)
    }

    fun state(): State {
        val left = remaining()
        return when {
            left == null -> State.NEEDS_CONNECTION
            left == 0L -> State.EXPIRED
            else -> State.ACTIVE
        }
    }

    /**
     * Ask the server for a fresh grant. Blocking — call off the main thread.
     * Fails closed: any error throws and the cached grant stays untouched.
     */
    fun refresh() {
        // Taken before the request, so network delay counts against the grant and can only shorten
        // the countdown.
        val received = SystemClock.elapsedRealtime()
        // Without a boot count remaining() could never accept a grant, so fetching one is
        // pointless.
        val boot = boot().also { check(it >= 0) }

        // Trust only the bundled server certificate.
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            app.resources.openRawResource(R.raw.trial_tls).use {
                setCertificateEntry("ets", CertificateFactory.getInstance("X.509").generateCertificate(it))
            }
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(keyStore)
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(null, trust.trustManagers, null)
        }
        val connection = URL(BuildConfig.TRIAL_URL).openConnection() as HttpsURLConnection
        val grant = try {
            connection.sslSocketFactory = tls.socketFactory
            connection.connectTimeout = 6000
            connection.readTimeout = 6000
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use {
                it.write(JSONObject().put("device", device).toString().toByteArray())
            }
            // Redirects are not followed, so any 3xx also fails here.
            check(connection.responseCode == 200)
            connection.inputStream.bufferedReader().use {
                JSONObject(it.readText()).getString("grant")
            }
        } finally {
            connection.disconnect()
        }

        // Expected form is base64url payload, a dot, then base64url signature.
        val parts = grant.split('.')
        check(parts.size == 2)
        val payload = Base64.decode(parts[0], Base64.URL_SAFE)
        val signature = Base64.decode(parts[1], Base64.URL_SAFE)
        val key = KeyFactory.getInstance("RSA").generatePublic(
            X509EncodedKeySpec(app.resources.openRawResource(R.raw.trial_signing).use { it.readBytes() }),
        )
        val ok = Signature.getInstance("SHA256withRSA").run {
            initVerify(key)
            update(payload)
            verify(signature)
        }
        check(ok)

        val claims = JSONObject(String(payload))
        // A grant signed for another device hash is rejected.
        check(claims.getString("device") == device)
        // Seconds, taken only from the server's own two timestamps, so the device clock plays no
        // part.
        val duration = (claims.getLong("expires") - claims.getLong("now")).coerceAtLeast(0)
        // At most one day (86_400 s); a longer grant throws and nothing is stored.
        check(duration <= 24 * 60 * 60)

        // All three values go in one synchronous commit; a failed write throws instead of leaving
        // a partial grant.
        val stored = prefs.edit()
            .putInt("boot", boot)
            .putLong("received", received)
            .putLong("duration", duration * 1000)
            .commit()
        check(stored)
    }
}
