package app.calvofen.ets

import android.content.Context
import android.os.SystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class TrialTest {
    private val app = Device.app
    private val stored = app.getSharedPreferences("trial", Context.MODE_PRIVATE)

    @Test
    fun refreshAgainstTheStandInFailsClosed() {
        Device.setUp()
        Device.startTrialStandIn()
        val trial = Trial(app)
        // The stand-in answers 403: check(responseCode == 200) throws, where a failed connection
        // would throw an IOException instead.
        assertThrows(IllegalStateException::class.java) { trial.refresh() }
        assertTrue(stored.all.isEmpty())
        assertEquals(Trial.State.NEEDS_CONNECTION, trial.state())
    }

    @Test
    fun refreshWithoutBootCountThrowsAndStoresNothing() {
        Device.setUp(boot = null)
        assertThrows(IllegalStateException::class.java) { Trial(app).refresh() }
        assertTrue(stored.all.isEmpty())
    }

    @Test
    fun grantCountsDownWithinOneBootOnly() {
        Device.setUp(boot = 3)
        val trial = Trial(app)
        stored.edit().putInt("boot", 3).putLong("received", SystemClock.elapsedRealtime()).putLong("duration", 60_000).commit()
        assertEquals(60_000L, trial.remaining())
        assertEquals(Trial.State.ACTIVE, trial.state())
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        assertEquals(0L, trial.remaining())
        assertEquals(Trial.State.EXPIRED, trial.state())
        Device.setUp(boot = 4)
        assertNull(trial.remaining())
        assertEquals(Trial.State.NEEDS_CONNECTION, trial.state())
    }

    @Test
    fun inviteLinkIsFixedPerDevice() {
        Device.setUp(androidId = "1111")
        val link = Trial(app).inviteLink()!!
        assertEquals(link, Trial(app).inviteLink())
        assertTrue(link, Regex("https://invite\\.example/i/[0-9a-f]{24}").matches(link))
        Device.setUp(androidId = "2222")
        assertNotEquals(link, Trial(app).inviteLink())
    }
}
