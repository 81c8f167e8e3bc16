package com.caltavia.tab.landscape

import com.caltavia.tab.landscape.AppDriver.logged
import com.caltavia.tab.landscape.AppDriver.runUntil
import com.caltavia.tab.landscape.AppDriver.showing
import com.caltavia.tab.landscape.network.CacheManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The paired screen's jobs, from MainActivity, with the stand-in's Pusher reachable. */
@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {

    private val backend = StandIn.backend
    private val app = RuntimeEnvironment.getApplication()

    init {
        File("src/main/res/drawable/vypa_logo.png").copyTo(File(StandIn.media, "a.png"), overwrite = true)
        File("src/main/res/drawable/vypa_logo.png").copyTo(File(StandIn.media, "b.png"), overwrite = true)
        File("src/main/assets/vypa_boot_video.mp4").copyTo(File(StandIn.media, "clip.mp4"), overwrite = true)
        File(StandIn.media, "note.txt").writeText("not media")
    }

    @After
    fun tearDown() = AppDriver.finish()

    private fun item(type: String, file: String, seconds: Int) =
        JSONObject().put("title", file).put("type", type).put("url", "${backend.url}/media/$file").put("duration", seconds)

    /**
     * Clears the log first, so the completion line waited for belongs to this update and not to an
     * earlier one.
     */
    private fun setPlaylistAndWait(screenId: Int, vararg items: JSONObject, event: String = "playlist_updated") {
        ShadowLog.clear()
        backend.setPlaylist(screenId, JSONArray(items.toList()), event)
        runUntil { logged("Reload + cache complete") }
    }

    /** The files PlayerScreen was handed from the cache, one entry per item shown. */
    private fun played() = ShadowLog.getLogs().filter { it.tag == "PlayerScreen" && "Using cached file" in it.msg }
        .map { it.msg.substringAfterLast('_') }
        .fold(mutableListOf<String>()) { shown, file -> shown.apply { if (lastOrNull() != file) add(file) } }

    @Test
    fun playsImagesForTheirDurationVideoToItsEndAndUnknownTypesInOrderThenLoops() {
        val id = AppDriver.startAndPair()
        // Durations are in seconds; the video's 0 goes unused, because video moves on when it
        // ends.
        setPlaylistAndWait(id, item("image", "a.png", 1), item("image", "b.png", 1), item("video", "clip.mp4", 0), item("pdf", "note.txt", 1))

        // Compose's delay runs on real time under Robolectric, so these waits are long in fake time.
        runUntil { showing("Unsupported media type: pdf") }
        // Five distinct files shown prove that playback wrapped back to the first item.
        runUntil { played().size >= 5 }
        // The expected order is both images, the video, the unsupported pdf item, then a.png
        // again.
        assertEquals(listOf("a.png", "b.png", "clip.mp4", "note.txt", "a.png"), played().take(5))
    }

    @Test
    fun playlistUpdateAndReloadMessageDownloadIntoTheScreensFolderAndPlayFromThere() {
        val id = AppDriver.startAndPair()
        val folder = File(app.filesDir, "playlist_$id")

        setPlaylistAndWait(id, item("image", "a.png", 5))
        // The stored localPath is the name CacheManager derives from the URL, inside the screen's
        // own folder.
        assertEquals(File(folder, CacheManager.fileName("${backend.url}/media/a.png")).absolutePath, runBlocking { AppDriver.database().playlistItemDao().getPlaylistByScreen(id) }.single().localPath)
        runUntil { played().lastOrNull() == "a.png" }

        // Switching to b.png through the new-content event must also trigger a reload.
        setPlaylistAndWait(id, item("image", "b.png", 5), event = "new-content")
        assertTrue(logged("Triggering playlist reload"))
        // Only b.png's file remains, so the reload removed a.png's file from the folder.
        assertEquals(listOf(CacheManager.fileName("${backend.url}/media/b.png")), folder.list()!!.toList())
        runUntil { played().lastOrNull() == "b.png" }
    }

    @Test
    fun remoteDeleteWipesRowsFilesAndPrefsAndShowsANewCode() {
        val id = AppDriver.startAndPair()
        setPlaylistAndWait(id, item("image", "a.png", 5))
        val prefs = app.getSharedPreferences("vypa_prefs", 0)
        // A preference written after pairing, to check that the delete clears every key.
        prefs.edit().putString("pairing", "kept").commit()

        backend.deleteScreen(id)
        runUntil { logged("Returned to pairing state after remote delete") && AppDriver.shownCode() != null }
        runBlocking {
            assertNull(AppDriver.database().screenDao().getLastScreen())
            assertTrue(AppDriver.database().playlistItemDao().getPlaylistByScreen(id).isEmpty())
        }
        // The screen's download folder is removed as well.
        assertFalse(File(app.filesDir, "playlist_$id").exists())
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun withoutLocationPermissionNothingIsSent() {
        val id = AppDriver.startAndPair()
        // Robolectric grants no runtime permissions unless a test asks, so the app logs this and
        // sends nothing.
        runUntil { logged("Location permission not granted") }
        assertTrue(backend.screen(id)!!.isNull("location"))
    }
}
