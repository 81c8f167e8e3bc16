/*
 * Robolectric tests of the two DAOs against a fresh Room database for each test. They cover
 * replace-by-id inserts, reads per screen and through the Flow, and the delete queries.
 */
package com.caltavia.tab.landscape

import com.caltavia.tab.landscape.data.AppDatabase
import com.caltavia.tab.landscape.data.PlaylistItemEntity
import com.caltavia.tab.landscape.data.ScreenEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DaoTest {

    private lateinit var db: AppDatabase

    @Before
    fun openDatabase() {
        // Clears the singleton so that getDatabase builds a database in this test's files dir
        // instead of reusing the previous test's.
        AppDriver.resetDatabase()
        db = AppDatabase.getDatabase(RuntimeEnvironment.getApplication())
    }

    private fun item(id: Int, screenId: Int) = PlaylistItemEntity(id, screenId, "t$id", "image", "http://h/$id.png", 5)

    @Test
    fun insertAllReplacesRowsOfTheSameIdAndObservesOneScreensRows() = runBlocking {
        val dao = db.playlistItemDao()
        dao.insertAll(listOf(item(1, 7), item(2, 7), item(3, 8)))
        // The same id 1, now with a localPath, replaces the first row instead of adding a third
        // row for screen 7.
        dao.insertAll(listOf(item(1, 7).copy(localPath = "/files/playlist_7/1.png")))

        // Rows come back in the order of their ids, which puts item 1's new path before item 2's
        // null.
        assertEquals(listOf("/files/playlist_7/1.png", null), dao.getPlaylistByScreen(7).map { it.localPath })
        // Item 3 belongs to screen 8, so it is absent from screen 7's Flow.
        assertEquals(listOf(1, 2), dao.observePlaylist(7).first().map { it.id })
        dao.clearAll()
        assertTrue(dao.getPlaylistByScreen(8).isEmpty())
    }

    @Test
    fun screenIsStoredReplacedAndClearedWithThePlaylist() = runBlocking {
        val screens = db.screenDao()
        val screen = ScreenEntity(4, 9, "Lobby", "", 0, 0, null, "", "active", null, null, null)
        screens.insertScreen(screen)
        // The same key again, now paired and with a token, so getLastScreen must return this
        // replacement.
        screens.insertScreen(screen.copy(isPaired = 1, jwt = "token"))
        db.playlistItemDao().insertAll(listOf(item(1, 4)))

        assertEquals(screen.copy(isPaired = 1, jwt = "token"), screens.getLastScreen())
        // clearPlaylist on ScreenDao empties playlist_items as well.
        screens.clearPlaylist()
        assertTrue(db.playlistItemDao().getPlaylistByScreen(4).isEmpty())
        screens.clearScreens()
        assertNull(screens.getLastScreen())
    }
}
