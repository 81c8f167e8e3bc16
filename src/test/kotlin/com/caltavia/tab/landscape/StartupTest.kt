/*
 * Runs the app under Robolectric against an API address where nothing listens, and checks that
 * after the intro video the pairing request fails to the error screen with a Retry option.
 */
package com.caltavia.tab.landscape

import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    @After
    fun tearDown() = AppDriver.finish()

    @Test
    fun introPlaysThenPairingFailsToErrorScreenWithNoBackend() {
        // Binding port 0 and then closing the socket leaves a free port with no listener, so every
        // API request is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("api.base.url", "http://127.0.0.1:$closedPort")

        AppDriver.start()
        AppDriver.runUntil { AppDriver.logged("Intro video finished") }
        AppDriver.awaitText("Unable to Generate Pairing Code")

        assertTrue(AppDriver.logged("Error creating pair"))
        assertTrue(AppDriver.showing("Retry"))
    }
}
