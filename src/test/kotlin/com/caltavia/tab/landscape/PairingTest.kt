package com.caltavia.tab.landscape

import com.caltavia.tab.landscape.AppDriver.awaitText
import com.caltavia.tab.landscape.AppDriver.logged
import com.caltavia.tab.landscape.AppDriver.runUntil
import com.caltavia.tab.landscape.AppDriver.showing
import com.caltavia.tab.landscape.AppDriver.shownCode
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PairingTest {

    private val backend = StandIn.backend

    @After
    fun tearDown() {
        backend.refusePairing = false
        backend.expiresIn = 300
        AppDriver.finish()
    }

    /**
     * Reads the newest stored screen, or null when none was saved.
     */
    private fun storedScreen() = runBlocking { AppDriver.database().screenDao().getLastScreen() }

    @Test
    fun showsTheBackendsCodeWithCountdownAndAsksAgainWhenItExpires() {
        // A 4 s lifetime lets the first code expire within the 10 s wait below.
        backend.expiresIn = 4
        val first = AppDriver.startAndShowCode()
        assertTrue(showing("YOUR PAIRING CODE"))
        assertTrue(showing("Expires in: "))

        backend.expiresIn = 300
        // The wait succeeds only on a code different from the first, which shows that the app
        // asked for a new one after the expiry.
        runUntil(10) { shownCode().let { it != null && it != first } }
        assertTrue(logged("Pairing expired"))

        // Only the new code's loop polls, once every 3 s.
        ShadowLog.clear()
        AppDriver.runFor(9)
        // Nine seconds at one poll per 3 s allow three or four lines; a second loop still running
        // would roughly double that count.
        assertTrue(ShadowLog.getLogs().count { it.msg.contains("Still pending") } <= 4)
    }

    @Test
    fun retryOnTheErrorScreenAsksForACodeAgain() {
        backend.refusePairing = true
        AppDriver.start()
        awaitText("Unable to Generate Pairing Code")

        backend.refusePairing = false
        AppDriver.click("Retry")
        runUntil { shownCode() != null }
    }

    @Test
    fun dashboardPairingReachesTheAppByPusherAndStoresTheScreen() {
        // Goes through Pusher subscription, the pair on the dashboard, and the "Screen saved" log
        // before the checks below.
        AppDriver.startAndPair(userId = 5)

        assertTrue(logged("Pairing event"))
        val screen = storedScreen()!!
        assertEquals(5, screen.userId)
        assertEquals(1, screen.isPaired)
        assertFalse(screen.jwt.isNullOrEmpty())
        awaitText("No playlist assigned yet")
    }

    @Test
    fun aPairWhoseScreenCantBeFetchedIsNotShownAsPairedAndRetryGivesANewCode() {
        val code = AppDriver.startAndShowCode()
        runUntil { backend.pusher.isSubscribed("pairing-$code") }
        // The pair is made while the app's API points at a closed port, so the app's follow-up
        // fetch of the screen fails.
        AppDriver.withApiAt {
            backend.pair(code, userId = 5)
            awaitText("Unable to Generate Pairing Code")
        }
        AppDriver.click("Retry")
        // Retry must produce a code different from the one that was paired.
        runUntil { shownCode().let { it != null && it != code } }
        // Nothing was stored from the failed pairing.
        assertNull(storedScreen())
    }

    @Test
    fun aStoredPairedScreenStartsStraightIntoThePlayer() {
        AppDriver.startAndPair()
        ShadowLog.clear()

        // A second start in the same test finds the stored paired screen and skips code creation.
        AppDriver.start()
        awaitText("No playlist assigned yet")
        assertTrue(logged("Found paired screen in DB"))
        assertFalse(logged("Pairing code:"))
    }

    @Test
    fun aPairReportDeliveredTwiceIsHandledOnce() {
        val code = AppDriver.startAndShowCode()
        runUntil { backend.pusher.isSubscribed("pairing-$code") }
        val screen = backend.pair(code, userId = 5)
        // Sends the same screen-paired event by hand, on top of the one the pair already sent.
        backend.pusher.trigger("pairing-$code", "screen-paired", JSONObject().put("screen_id", screen.id).put("user_id", 5))
        // Real time for the Pusher thread to deliver the repeated event before fake time moves on.
        Thread.sleep(500)

        AppDriver.runFor(8)
        assertEquals(1, ShadowLog.getLogs().count { it.msg.contains("Screen saved") })
    }

    @Test
    fun aCreateResponseWithoutPairingCodeSetsTheError() {
        // Every request gets {} with status 200, so createPair succeeds but the body has no
        // pairing code.
        val server = AppDriver.answering("{}")
        try {
            AppDriver.withApiAt("http://127.0.0.1:${server.address.port}") {
                AppDriver.start()
                awaitText("Unable to Generate Pairing Code")
                assertTrue(logged("Error creating pair: Invalid response format"))
            }
        } finally {
            server.stop(0)
        }
    }
}
