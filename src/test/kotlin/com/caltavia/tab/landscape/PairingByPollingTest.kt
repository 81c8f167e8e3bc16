package com.caltavia.tab.landscape

import com.caltavia.tab.landscape.AppDriver.awaitText
import com.caltavia.tab.landscape.AppDriver.logged
import com.caltavia.tab.landscape.AppDriver.runUntil
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** Pusher unreachable: pairing by polling, and the heartbeat as the only way to learn of a deleted screen. */
@RunWith(RobolectricTestRunner::class)
class PairingByPollingTest {

    private val backend = StandIn.backend

    @After
    fun tearDown() = AppDriver.finish()

    private fun pairByPolling(): Int {
        // Opens a free port and closes it at once, so nothing listens there and the Pusher
        // connection fails.
        System.setProperty("pusher.port", ServerSocket(0).use { it.localPort }.toString())
        val code = AppDriver.startAndShowCode()
        // Waits for at least one pending poll before pairing, so the confirmation has to come from
        // a later poll.
        runUntil { logged("[Polling] Still pending") }
        val id = backend.pair(code, userId = 3).id
        runUntil { logged("[Polling] Pairing confirmed") }
        return id
    }

    @Test
    fun withPusherUnreachablePollingSeesPendingThenPaired() {
        pairByPolling()
        awaitText("No playlist assigned yet")
        // No Pusher event arrived, so the pairing was seen only through polling.
        assertFalse(logged("Pairing event"))
    }

    @Test
    fun heartbeatsAndLocationReachTheBackendUntilItSaysTheScreenIsGone() {
        // An emulator fingerprint sends LocationHelper into its emulator branch, so a location
        // gets sent.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emulator")
        val id = pairByPolling()
        // Waits until the backend has recorded both a heartbeat time and a location.
        runUntil { backend.screen(id)!!.optString("last_seen").isNotEmpty() && !backend.screen(id)!!.isNull("location") }
        assertEquals(6.5244, backend.screen(id)!!.getJSONObject("location").getDouble("latitude"), 0.0)

        // Without Pusher, only a heartbeat can reveal the deletion. After it, the app must wipe
        // its stored screen and show a code again.
        backend.deleteScreen(id)
        runUntil { logged("Screen deleted remotely") && AppDriver.shownCode() != null }
        assertNull(runBlocking { AppDriver.database().screenDao().getLastScreen() })
    }
}
