package com.caltavia.tab.landscape

import com.caltavia.tab.landscape.data.PlaylistItemEntity
import com.caltavia.tab.landscape.data.ScreenEntity
import com.caltavia.tab.landscape.data.ScreenRepository
import com.caltavia.tab.landscape.network.ApiService
import com.caltavia.tab.landscape.network.CacheManager
import com.caltavia.tab.landscape.network.LocationHelper
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

/** The rules the screen's jobs rest on, through ScreenRepository as the app builds it. */
@RunWith(RobolectricTestRunner::class)
class ScreenRepositoryTest {

    private val backend = StandIn.backend
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Clears the Room singleton before taking the database, so each test instance starts on its
     * own files dir.
     */
    private val db = AppDriver.resetDatabase().let { AppDriver.database() }
    private val repository = ScreenRepository(app, ApiService, db.screenDao(), db.playlistItemDao())

    private fun item(id: Int, screenId: Int, file: String) =
        PlaylistItemEntity(id, screenId, file, "image", "${backend.url}/media/$file", 5)

    @Test
    fun cachingReportsThePercentOfFinishedFilesAndMatchesThemToItemsByName() = runBlocking {
        File("src/main/res/drawable/vypa_logo.png").copyTo(File(StandIn.media, "a.png"), overwrite = true)
        File(StandIn.media, "b.png").writeText("b")
        val items = listOf(item(1, 9, "a.png"), item(2, 9, "missing.png"), item(3, 9, "b.png"))
        val percents = mutableListOf<Int>()

        val last = repository.cachePlaylistFiles(items) { percents += it }.toList().last()

        // Each of the three items counts once finished, whether it failed or not: 1/3, 2/3 and 3/3
        // give 33, 66 and 100 with integer division.
        assertEquals(listOf(33, 66, 100), percents)
        val folder = File(app.filesDir, "playlist_9")
        // The failed item keeps a null localPath; the others point into playlist_9 under names
        // derived by CacheManager.
        assertEquals(listOf(File(folder, CacheManager.fileName(items[0].url)).absolutePath, null, File(folder, CacheManager.fileName(items[2].url)).absolutePath), last.map { it.localPath })
        // The flow's last list equals what was written back to the table.
        assertEquals(last, db.playlistItemDao().getPlaylistByScreen(9))
    }

    @Test
    fun existenceCheckCountsNetworkErrorsAndAMissingAnswerAsExisting() = runBlocking {
        db.screenDao().insertScreen(ScreenEntity(9, 3, "Hall", "", 0, 1, null, "", "active", "token", null, null))
        val empty = AppDriver.answering("{}")
        try {
            // A closed port gives a network error, which counts as the screen still existing.
            AppDriver.withApiAt { assertTrue(repository.verifyScreenStillExists()) }
            // A 200 answer with {} has no existence answer and also counts as existing.
            AppDriver.withApiAt("http://127.0.0.1:${empty.address.port}") { assertTrue(repository.verifyScreenStillExists()) }
        } finally {
            empty.stop(0)
        }
        assertNotNull(db.screenDao().getLastScreen())
    }

    @Test
    fun reloadKeepsRowsAndFilesWhenTheServerIsUnreachableAndClearsThemForAnEmptyPlaylist() = runBlocking {
        val id = backend.pair(ApiService.createPair().getString("pairing_code"), userId = 4).id
        db.playlistItemDao().insertAll(listOf(item(1, id, "a.png")))
        val cached = File(app.filesDir, "playlist_$id/a.png").apply { parentFile!!.mkdirs(); writeText("old") }

        // With the API unreachable, the reload returns the rows already stored and leaves the
        // cached file in place.
        AppDriver.withApiAt { assertEquals(listOf(1), repository.clearAndReloadPlaylist(id) {}.map { it.id }) }
        assertTrue(cached.exists())

        // Once reachable, the empty playlist removes both the rows and the files in the screen's
        // folder.
        assertTrue(repository.clearAndReloadPlaylist(id) {}.isEmpty())
        assertTrue(db.playlistItemDao().getPlaylistByScreen(id).isEmpty())
        assertFalse(cached.exists())
    }

    @Test
    fun aDownloadCutOffMidwayIsNotLaterTakenAsCached() = runBlocking {
        val server = ServerSocket(0)
        thread(isDaemon = true) {
            while (true) server.accept().use { socket ->
                socket.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.count()
                // Announces a 1024-byte chunk (hex 400) but sends only seven bytes, then closes
                // the socket and cuts the download off.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\npartial".toByteArray())
            }
        }
        val items = listOf(PlaylistItemEntity(1, 8, "cut", "video", "http://127.0.0.1:${server.localPort}/cut.mp4", 5))
        try {
            // Runs twice: a truncated file left by the first run must not count as cached on the
            // second.
            repeat(2) { assertNull(repository.cachePlaylistFiles(items) {}.toList().last().single().localPath) }
        } finally {
            server.close()
        }
    }

    @Test
    fun aDeviceMadeByThePlatformVendorIsNotTakenForAnEmulator() = runBlocking {
        // Manufacturer Google alone must not select the emulator branch, so no location comes back
        // here.
        ShadowBuild.setManufacturer("Google")
        assertNull(LocationHelper.getCurrentLocation(app))
    }
}
