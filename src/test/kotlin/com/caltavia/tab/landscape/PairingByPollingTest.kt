package com.caltavia.tab.landscape

import com.caltavia.tab.landscape.AppDriver.awaitText
import com.caltavia.tab.landscape.AppDriver.logged
import com.caltavia.tab.landscape.AppDriver.runUntil
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class PairingByPollingTest {

    @After
    fun tearDown() = ShadowChoreographer.setPaused(false)

    @Test
    fun withPusherUnreachablePollingSeesPendingThenPaired() {
        val backend = StandIn.backend
        System.setProperty("pusher.port", ServerSocket(0).use { it.localPort }.toString())
        AppDriver.start()
        runUntil { AppDriver.shownCode() != null }
        val code = AppDriver.shownCode()!!
        runUntil { logged("[Polling] Still pending") }

        backend.pair(code, userId = 3)
        runUntil { logged("[Polling] Pairing confirmed") }
        awaitText("No playlist assigned yet")
        assertFalse(logged("Pairing event"))
    }
}
