/*
 * Keeps a screen's player data, meaning its screen record and playlist items, in step between a
 * JSON backend and local Room tables, and downloads playlist media into a file cache kept per
 * screen. Reads check the DB first and fall back to apiService.getPlayer, whose "screen" and
 * "playlist.items" objects are parsed into entities; the fetch paths clear old rows before
 * inserting new ones. cachePlaylistFiles turns CacheManager download progress into a Flow of item
 * lists with localPath filled in, and clearAndReloadPlaylist collects that Flow and stores each
 * list. The deletion paths wipe rows, cached files and preferences, and verifyScreenStillExists
 * starts that wipe when the server reports the screen gone. Most network failures end with a log
 * entry and a return of whatever the DB holds.
 */
package com.caltavia.tab.landscape.data

import android.content.Context
import android.util.Log
import com.caltavia.tab.landscape.network.ApiService
import com.caltavia.tab.landscape.network.CacheManager
import com.caltavia.tab.landscape.network.LocationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds no mutable state of its own; persistent state lives in the two DAOs, in CacheManager files
 * keyed by screen ID, and in SharedPreferences reached through context.
 */
class ScreenRepository(
    private val context: Context,
    private val apiService: ApiService,
    private val screenDao: ScreenDao,
    private val playlistItemDao: PlaylistItemDao
) {

    private val TAG = "ScreenRepository"

    /**
     * Loads screen data — from cache if available, otherwise from backend.
     * @param onCacheComplete called once the cached data is used or the fetched playlist is stored in the DB
     */
    suspend fun getOrFetchScreen(
        screenId: Int,
        forceRefresh: Boolean = false,
        onCacheComplete: (() -> Unit)? = null
    ): ScreenEntity? = withContext(Dispatchers.IO) {
        // Anything thrown by the DAOs, the network or JSON parsing lands in the catch, which
        // returns the last stored screen; that is null when nothing was ever stored.
        try {
            val cachedScreen = screenDao.getLastScreen()
            val cachedPlaylist = playlistItemDao.getPlaylistByScreen(screenId)

            // ✅ 1. Use cached screen and playlist if available (no automatic caching)
            if (!forceRefresh && cachedPlaylist.isNotEmpty() && cachedScreen != null && cachedScreen.isPaired == 1) {
                Log.d(TAG, "\u2705 Using cached playlist from DB (${cachedPlaylist.size} items)")
                // do NOT trigger background caching automatically; callers decide
                onCacheComplete?.invoke()
                return@withContext cachedScreen
            }

            // ✅ 2. Otherwise, fetch from API
            Log.d(TAG, "\ud83c\udf10 Fetching screen data from API for ID: $screenId")
            val response = apiService.getPlayer(screenId)
            // getJSONObject throws if "screen" is absent, so such a response reaches the catch
            // before any local data is cleared; "playlist" and "items" are optional.
            val s = response.getJSONObject("screen")
            val playlistObj = response.optJSONObject("playlist")
            val itemsArray = playlistObj?.optJSONArray("items")

            val fetchedScreen = ScreenEntity(
                id = s.getInt("id"),
                userId = s.optInt("userid", 0),
                name = s.optString("name", ""),
                lastSeen = s.optString("last_seen", ""),
                assignedPlaylist = s.optInt("assigned_playlist", 0),
                isPaired = s.optInt("is_paired", 0),
                type = s.optString("type", ""),
                createdAt = s.optString("created_at", ""),
                status = s.optString("status", ""),
                jwt = response.optString("jwt", null),
                pusherKey = response.optJSONObject("pusher")?.optString("key"),
                pusherCluster = response.optJSONObject("pusher")?.optString("cluster")
            )

            // Clear old data
            screenDao.clearScreens()
            // clearAll drops playlist rows for every screen, while files are cleared under
            // fetchedScreen.id, the ID the server returned.
            playlistItemDao.clearAll()
            clearCachedFiles(fetchedScreen.id)

            // Store fetched data in DB
            screenDao.insertScreen(fetchedScreen)

            // onCacheComplete fires only when at least one item was stored; a response with no
            // items leaves the callback uncalled and the playlist table empty.
            if (playlistObj != null && itemsArray != null && itemsArray.length() > 0) {
                val items = mutableListOf<PlaylistItemEntity>()

                for (j in 0 until itemsArray.length()) {
                    // A missing "id" in any item throws here after the old rows were cleared and
                    // the new screen inserted, so the catch returns that new screen with no
                    // playlist rows.
                    val item = itemsArray.getJSONObject(j)
                    items.add(
                        PlaylistItemEntity(
                            id = item.getInt("id"),
                            screenId = fetchedScreen.id,
                            title = item.optString("title", ""),
                            type = item.optString("type", "image"),
                            url = item.optString("url", ""),
                            duration = item.optInt("duration", 10)
                        )
                    )
                }

                // Save to Room (no caching here)
                playlistItemDao.insertAll(items)
                // notify caller that DB has been updated — caller may start caching if desired
                onCacheComplete?.invoke()
            } else {
                Log.w(TAG, "\u26a0\ufe0f No playlist found for this screen.")
            }

            fetchedScreen
        } catch (e: Exception) {
            Log.e(TAG, "\u274c Failed to fetch screen: ${e.message}", e)
            screenDao.getLastScreen()
        }
    }


    /**
     * Returns the playlist stored in the DB, or fetches it from the API and stores it.
     * Media files are not downloaded here.
     */
    suspend fun getOrFetchPlaylist(screenId: Int): List<PlaylistItemEntity> = withContext(Dispatchers.IO) {
        try {
            // ✅ 1. Try cached playlist first
            val cached = playlistItemDao.getPlaylistByScreen(screenId)
            // Only this screen's rows are checked, with no pairing or refresh test, so any stored
            // row ends the call without a network request.
            if (cached.isNotEmpty()) {
                Log.d(TAG, "\ud83d\udcbe Using cached playlist (${cached.size} items)")
                return@withContext cached
            }

            // ✅ 2. Otherwise fetch from server
            Log.d(TAG, "\ud83c\udf10 Fetching playlist from API for screen $screenId")
            val response = apiService.getPlayer(screenId)
            val playlistObj = response.optJSONObject("playlist")
            val itemsArray = playlistObj?.optJSONArray("items")

            // A missing playlist object, missing items or an empty array all return an empty list
            // without touching the DB.
            if (playlistObj == null || itemsArray == null || itemsArray.length() == 0) {
                Log.w(TAG, "\u26a0\ufe0f No playlist data found for screen $screenId")
                return@withContext emptyList()
            }

            val playlist = mutableListOf<PlaylistItemEntity>()

            // Parse playlist items (but DO NOT cache files here)
            for (i in 0 until itemsArray.length()) {
                val item = itemsArray.getJSONObject(i)
                val id = item.getInt("id")
                val title = item.optString("title", "")
                val type = item.optString("type", "image")
                val url = item.optString("url", "")
                val duration = item.optInt("duration", 10)

                playlist.add(
                    PlaylistItemEntity(
                        id = id,
                        screenId = screenId,
                        title = title,
                        type = type,
                        url = url,
                        duration = duration
                    )
                )
            }

            // ✅ Save to Room DB (without local file caching)
            playlistItemDao.clearAll()
            // The clearAll just above wipes rows of every screen before this list is inserted
            // under the requested screenId; no files are removed.
            playlistItemDao.insertAll(playlist)
            Log.d(TAG, "\u2705 Playlist fetched and cached (${playlist.size} items)")

            return@withContext playlist
        } catch (e: Exception) {
            // This path is only reached when the screen had no rows, and clearAll runs after all
            // parsing, so the fallback is usually an empty list.
            Log.e(TAG, "\u274c Failed to fetch playlist: ${e.message}", e)
            // return whatever is in DB (may be empty or partial)
            return@withContext playlistItemDao.getPlaylistByScreen(screenId)
        }
    }


    /**
     * Wipes local Room data, cached files and preferences for a screen deleted remotely.
     */
    suspend fun handleScreenDeleted(screenId: Int) = withContext(Dispatchers.IO) {
        try {
            Log.w(TAG, "\ud83d\uddd1\ufe0f Screen deleted remotely \u2014 clearing all local data for screen $screenId")

            // 1. Clear Room DB (screen + playlist)
            playlistItemDao.clearAll()
            screenDao.clearScreens()

            // 2. Remove cached media files
            clearCachedFiles(screenId)

            // 3. Clear SharedPreferences
            val prefs = context.getSharedPreferences("vypa_prefs", Context.MODE_PRIVATE)
            // clear() removes every key in that preferences file, not only keys tied to screenId.
            prefs.edit().clear().apply()

            Log.i(TAG, "\u2705 Local data wiped for deleted screen $screenId")
        } catch (e: Exception) {
            // Errors are logged and swallowed, so a failure can leave only some of the three steps
            // done; the caller cannot tell.
            Log.e(TAG, "\u274c Failed to handle screen deletion: ${e.message}", e)
        }
    }


    /**
     * Removes locally stored screen + playlist info when a screen is deleted remotely.
     */
    suspend fun clearLocalScreen() {
        // Unlike handleScreenDeleted, this removes no cached files or preferences and lets
        // exceptions reach the caller.
        withContext(Dispatchers.IO) {
            screenDao.clearScreens()
            screenDao.clearPlaylist()
            Log.d(TAG, "\ud83e\uddf9 Cleared local screen and playlist cache after deletion")
        }
    }

    /**
     * Downloads all playlist files using CacheManager, emitting the updated list on each progress step,
     * and persists the list once all downloads are done.
     */
    fun cachePlaylistFiles(
        items: List<PlaylistItemEntity>,
        onProgress: (percent: Int) -> Unit
    ): Flow<List<PlaylistItemEntity>> = flow {
        // An empty input emits nothing and persists nothing.
        if (items.isEmpty()) return@flow

        // The cache folder comes from the first item's screenId, so every URL is downloaded under
        // that one ID.
        val screenId = items.first().screenId
        val updatedList = items.toMutableList()
        val total = items.size
        var completed = 0

        // build a fast lookup
        val itemsByFilename = items.groupBy { CacheManager.fileName(it.url) }

        CacheManager.downloadFilesWithProgress(context, screenId, items.map { it.url })
            .collect { (localPath, progress) ->
                completed = progress
                if (localPath != null) {
                    // Matching is by file name: the downloaded path's last segment must equal the
                    // name CacheManager gives the URL. Every item with that URL gets the localPath.
                    val filename = localPath.substringAfterLast("/")
                    itemsByFilename[filename]?.forEach { matched ->
                        val idx = updatedList.indexOfFirst { it.id == matched.id }
                        if (idx >= 0) {
                            updatedList[idx] = updatedList[idx].copy(localPath = localPath)
                            Log.d(TAG, "\ud83d\udcbe Cached ${updatedList[idx].title} \u2192 $localPath")
                        }
                    }
                }

                val percent = if (total > 0) (completed * 100 / total) else 100
                onProgress(percent)
                // A fresh copy is emitted at each step, so a collector's list is not changed by
                // later updates.
                emit(updatedList.toList())
            }

        // ✅ Persist after all downloads
        playlistItemDao.insertAll(updatedList)
    }

    /**
     * Files and DB rows are wiped only once the fetch has answered. If the network fails, the catch
     * returns the old playlist, and its files stay.
     */
    suspend fun clearAndReloadPlaylist(
        screenId: Int,
        onProgress: (percent: Int) -> Unit
    ): List<PlaylistItemEntity> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "\ud83d\udd04 Starting clearAndReloadPlaylist for screen $screenId")

            // 1️⃣ Fetch latest playlist from API
            val response = apiService.getPlayer(screenId)
            val screenObj = response.optJSONObject("screen")
            val playlistObj = response.optJSONObject("playlist")
            val itemsArray = playlistObj?.optJSONArray("items")

            // 2️⃣ Clear old cache & DB entries
            clearCachedFiles(screenId)
            // From here on, an exception makes the catch return whatever rows exist for the
            // screen, which can be none.
            playlistItemDao.clearAll()
            Log.d(TAG, "\ud83e\uddf9 Cleared old cache and DB entries for screen $screenId")

            // An empty items list returns after the clearing, leaving the screen with no rows and
            // no files.
            if (itemsArray == null || itemsArray.length() == 0) {
                Log.w(TAG, "\u26a0\ufe0f No playlist items found in API response for screen $screenId")
                return@withContext emptyList()
            }

            val playlist = mutableListOf<PlaylistItemEntity>()
            for (i in 0 until itemsArray.length()) {
                val item = itemsArray.getJSONObject(i)
                val id = item.getInt("id")
                // A missing title becomes "Untitled" here, while the other fetch paths use an
                // empty string.
                val title = item.optString("title", "Untitled")
                val type = item.optString("type", "image")
                val url = item.optString("url", "")
                val duration = item.optInt("duration", 10)

                playlist.add(
                    PlaylistItemEntity(
                        id = id,
                        screenId = screenId,
                        title = title,
                        type = type,
                        url = url,
                        duration = duration
                    )
                )
            }

            // 3️⃣ Insert new items into DB
            playlistItemDao.insertAll(playlist)
            Log.d(TAG, "\ud83d\udcbe Inserted ${playlist.size} playlist items into DB for screen $screenId")

            // 4️⃣ Download & cache all files using CacheManager
            cachePlaylistFiles(playlist) { percent ->
                onProgress(percent)
            }.collect { updatedList ->
                // Persist every progress update
                playlistItemDao.insertAll(updatedList)
            }

            // collect only returns once the flow has completed, and that includes the insertAll
            // cachePlaylistFiles runs after its downloads.
            Log.d(TAG, "\u2705 clearAndReloadPlaylist complete for screen $screenId")
            // The result is read back from the DB instead of being taken from the last emitted
            // list, so it matches the rows as stored.
            val finalPlaylist = playlistItemDao.getPlaylistByScreen(screenId)
            return@withContext finalPlaylist

        } catch (e: Exception) {
            Log.e(TAG, "\u274c clearAndReloadPlaylist failed: ${e.message}", e)
            return@withContext playlistItemDao.getPlaylistByScreen(screenId)
        }
    }

    private fun clearCachedFiles(screenId: Int) {
        // Every clearing path in this class removes files through this call.
        CacheManager.clearCache(context, screenId)
    }

    suspend fun getLocalScreen(): ScreenEntity? = withContext(Dispatchers.IO) {
        // Returns whatever getLastScreen yields; no screen ID is involved.
        screenDao.getLastScreen()
    }

    suspend fun getLocalPlaylist(screenId: Int): List<PlaylistItemEntity> = withContext(Dispatchers.IO) {
        playlistItemDao.getPlaylistByScreen(screenId)
    }

    suspend fun sendHeartbeat(screenId: Int, jwt: String?) {
        try {
            // Called on ApiService itself, not on the injected apiService, and without switching
            // to Dispatchers.IO; failures are only logged.
            ApiService.sendHeartbeat(screenId, jwt)
        } catch (e: Exception) {
            Log.e(TAG, "\ud83d\udc94 Heartbeat failed: ${e.message}")
        }
    }

    suspend fun getPlayer(screenId: Int): JSONObject = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "\ud83c\udf10 Fetching latest player data for screen $screenId")
            apiService.getPlayer(screenId)
        } catch (e: Exception) {
            Log.e(TAG, "\u274c Failed to fetch player data: ${e.message}", e)
            // Rethrown after logging, so callers must handle network and parsing errors
            // themselves.
            throw e
        }
    }

    fun observePlaylist(screenId: Int): Flow<List<PlaylistItemEntity>> {
        // Not wrapped in withContext; the DAO's Flow is returned as it is.
        return playlistItemDao.observePlaylist(screenId)
    }

    suspend fun reportLocationIfPaired(context: Context) {
        // The context parameter, not the class property, is the one passed to LocationHelper.
        withContext(Dispatchers.IO) {
            val screen = screenDao.getLastScreen()
            val jwt = screen?.jwt

            // Reporting needs a stored screen with isPaired equal to 1 and a non-empty jwt;
            // missing any one returns silently apart from the warning.
            if (screen == null || screen.isPaired != 1 || jwt.isNullOrEmpty()) {
                Log.w(TAG, "\u26a0\ufe0f Screen not paired \u2014 skipping location report")
                return@withContext
            }

            // Step 1 — Get current location
            val location = LocationHelper.getCurrentLocation(context)
            // With no location fix nothing is sent and nothing is thrown.
            if (location == null) {
                Log.w(TAG, "\u26a0\ufe0f No location available (maybe emulator or permissions)")
                return@withContext
            }

            val lat = location.latitude
            val lon = location.longitude

            try {
                // Step 2 — Send to backend
                val response = ApiService.sendLocation(screen.id, jwt, lat, lon)

                Log.d(TAG, "\u2705 Location updated successfully: $response")

            } catch (e: Exception) {
                Log.e(TAG, "\u274c Failed to send location: ${e.message}", e)
            }
        }
    }

    suspend fun verifyScreenStillExists(): Boolean = withContext(Dispatchers.IO) {
        // With no stored screen, or no jwt below, the result is true without any network call.
        val screen = screenDao.getLastScreen() ?: return@withContext true
        val screenId = screen.id
        val jwt = screen.jwt

        if (jwt.isNullOrEmpty()) return@withContext true

        try {
            val response = ApiService.checkScreenExists(screenId, jwt)
            // A response without "exists" counts as existing, so only an explicit false from the
            // server returns false.
            val exists = response.optBoolean("exists", true)
            if (!exists) {
                Log.w(TAG, "\ud83d\udeab Screen no longer exists on server \u2014 wiping local data")
                // The wipe finishes before false is returned, so a caller acting on false finds
                // the local data already gone.
                handleScreenDeleted(screenId)
            }
            return@withContext exists
        } catch (e: Exception) {
            Log.e(TAG, "\u274c Failed to verify screen existence: ${e.message}", e)
            // A failed check also counts as existing, so network trouble never triggers a wipe.
            true
        }
    }

}
