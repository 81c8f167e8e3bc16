/*
 * Keeps the state of one display screen and drives its playback data. At start it restores a
 * stored screen, and it also picks up screens that the pairing flow reports as paired. For each
 * paired screen it starts a Room-style playlist observer, loads any cached playlist, subscribes to
 * Pusher user and screen channels, and starts a 15-second heartbeat loop. The UI reads the screen,
 * playlist, message, loading and cache StateFlows, and readyToPlay is derived from the cache and
 * playlist flows. The stored Job handles let a later start cancel the earlier coroutine before
 * replacing it.
 */
package com.caltavia.tab.landscape.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caltavia.tab.landscape.data.PlaylistItemEntity
import com.caltavia.tab.landscape.data.PlaylistItemUI
import com.caltavia.tab.landscape.data.ScreenEntity
import com.caltavia.tab.landscape.data.ScreenRepository
import com.caltavia.tab.landscape.network.PusherManager
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * appContext is handed to the heartbeat for location reports. pairingViewModel is both a source of
 * newly paired screens and the target of resetPairing when the screen is gone.
 */
class ScreenViewModel(
    private val appContext: Context,
    private val repository: ScreenRepository,
    private val pairingViewModel: PairingViewModel
) : ViewModel() {

    /**
     * Holds null until the stored screen is read, and again after a remote delete clears it.
     */
    private val _screen = MutableStateFlow<ScreenEntity?>(null)
    val screen: StateFlow<ScreenEntity?> = _screen

    private val _playlistItems = MutableStateFlow<List<PlaylistItemUI>>(emptyList())
    val playlistItems: StateFlow<List<PlaylistItemUI>> = _playlistItems

    /**
     * Holds the text shown when nothing is playable, and is null whenever a non-empty playlist is
     * ready.
     */
    private val _playlistMessage = MutableStateFlow<String?>(null)
    val playlistMessage: StateFlow<String?> = _playlistMessage

    /**
     * Starts true and is set false by the finally in init, so it clears after the first local read
     * whether that read succeeded or threw.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading

    /**
     * CacheState carries isLoading, progress and isReady. Progress is 0 or 100 in final states and
     * takes the repository's values during a reload.
     */
    private val _cacheState = MutableStateFlow(CacheState())
    val cacheState: StateFlow<CacheState> = _cacheState

    /**
     * Each handle is cancelled before a new job is stored in it, so at most one heartbeat, one
     * reload and one observer run through these handles. All of them also end when viewModelScope
     * is cancelled.
     */
    private var heartbeatJob: Job? = null
    private var cachingJob: Job? = null
    private var observeJob: Job? = null

    // Ready when the cache is complete and the playlist has items
    val readyToPlay: StateFlow<Boolean> = combine(_cacheState, _playlistItems) { cache, playlist ->
        cache.isReady && playlist.isNotEmpty()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    init {
        // Load the stored screen on start
        viewModelScope.launch {
            // isPaired is an Int flag, and only the value 1 counts as paired. A stored screen that
            // is not paired is published but not set up.
            try {
                val localScreen = repository.getLocalScreen()
                _screen.value = localScreen
                if (localScreen?.isPaired == 1) setupScreen(localScreen)
            } catch (e: Exception) {
                Log.e("ScreenViewModel", "❌ Failed to init ScreenViewModel", e)
            } finally {
                // Runs even when the read throws, so the UI never stays stuck in the loading
                // state.
                _isLoading.value = false
            }
        }

        // Watch for newly paired screens
        viewModelScope.launch {
            // Collects for the lifetime of the scope. A screen that is both stored and emitted
            // here goes through setupScreen twice.
            pairingViewModel.localScreen.collect { screen ->
                if (screen?.isPaired == 1) {
                    Log.d("ScreenViewModel", "🎉 New paired screen detected")
                    setupScreen(screen)
                }
            }
        }
    }

    /**
     * Publishes the screen first. Setup continues only when the screen has a positive userId and a
     * non-empty JWT; otherwise only an error is logged.
     */
    private fun setupScreen(screenEntity: ScreenEntity) {
        _screen.value = screenEntity
        val userId = screenEntity.userId
        val screenId = screenEntity.id
        val jwt = screenEntity.jwt

        if (userId > 0 && !jwt.isNullOrEmpty()) {
            Log.d("ScreenViewModel", "✅ Setting up screen ${screenEntity.name} (id=$screenId)")
            // The observer starts before the cached read, so database emissions and the cached
            // load may both write _playlistItems.
            observePlaylist(screenId)

            // Load cached playlist immediately
            viewModelScope.launch(Dispatchers.IO) {
                val cached = repository.getLocalPlaylist(screenId)
                if (cached.isNotEmpty()) {
                    Log.d("ScreenViewModel", "💾 Found cached playlist: ${cached.size} items")
                    _playlistItems.value = cached.map { it.toUI() }
                    // A non-empty cache is marked ready at progress 100 without checking its
                    // files. toUI only nulls out localPath values whose files are missing.
                    _cacheState.value = CacheState(isLoading = false, progress = 100, isReady = true)
                    _playlistMessage.value = null
                } else {
                    Log.d("ScreenViewModel", "📭 No cached playlist found — waiting for Pusher update")
                    _playlistMessage.value = "No playlist assigned yet"
                    _cacheState.value = CacheState(isLoading = false, progress = 0, isReady = false)
                }
            }

            // Playlist update & screen listener
            PusherManager.connectToUserChannel(
                userId,
                jwt,
                { data -> Log.d("ScreenViewModel", "🆕 New content received: $data") },
                {
                    // Each Pusher update triggers a full clear-and-reload. A new event cancels any
                    // reload still running.
                    Log.d("ScreenViewModel", "🔔 Playlist update event received from Pusher")
                    reloadPlaylist(screenId)
                }
            )

            PusherManager.connectToScreenChannel(screenId) {
                Log.d("ScreenViewModel", "🧹 Remote delete detected → wiping data")
                viewModelScope.launch {
                    // The repository wipes its data before the in-memory state is cleared. The
                    // heartbeat is then stopped so it no longer checks the deleted screen.
                    repository.handleScreenDeleted(screenId)
                    heartbeatJob?.cancel()
                    _playlistItems.value = emptyList()
                    _playlistMessage.value = "This screen was deleted remotely"
                    // The positional arguments mean isLoading=false, progress=0 and isReady=false.
                    _cacheState.value = CacheState(false, 0, false)
                    _screen.value = null
                    pairingViewModel.resetPairing()
                    Log.d("ScreenViewModel", "🔁 Returned to pairing state after remote delete")
                }
            }

            startHeartbeat(appContext, screenId, jwt)
        } else {
            Log.e("ScreenViewModel", "⚠️ Invalid screen — missing userId or JWT")
        }
    }

    // Heartbeat + remote-delete check + location update
    fun startHeartbeat(appContext: Context, screenId: Int, jwt: String) {
        // Cancelling first keeps a second setup from leaving two heartbeat loops running.
        heartbeatJob?.cancel()
        heartbeatJob = viewModelScope.launch {
            // The loop only exits through the break below or through cancellation. A thrown error
            // is logged, and the loop waits and tries again. With the 15_000 ms delay after each
            // pass, that gives at most four passes a minute.
            while (true) {
                try {
                    // Send heartbeat to backend
                    repository.sendHeartbeat(screenId, jwt)

                    // Verify screen still exists
                    val stillExists = repository.verifyScreenStillExists()

                    if (stillExists) {
                        // Send location update if paired
                        repository.reportLocationIfPaired(appContext)
                    } else {
                        Log.w("ScreenViewModel", "💔 Screen deleted remotely — returning to pairing")
                        // This path only resets pairing. The screen, playlist and cache flows keep
                        // their current values here.
                        pairingViewModel.resetPairing()
                        break
                    }

                } catch (e: Exception) {
                    Log.e("ScreenViewModel", "💔 Heartbeat or screen check failed: ${e.message}")
                }

                // Wait 15 seconds before next loop
                delay(15_000)
            }
        }
    }


    /**
     * Cancels any running reload, so only the newest reload writes its final state.
     */
    fun reloadPlaylist(screenId: Int) {
        cachingJob?.cancel()
        cachingJob = viewModelScope.launch {
            try {
                // Marks the cache as not ready first, which turns readyToPlay false for the whole
                // reload.
                _cacheState.value = CacheState(isLoading = true, progress = 0, isReady = false)
                _playlistMessage.value = "Updating playlist..."

                // The callback keeps isReady false and only updates the progress, for example 0 →
                // 40 → 100.
                val updatedPlaylist = repository.clearAndReloadPlaylist(screenId) { progress ->
                    _cacheState.value = _cacheState.value.copy(isLoading = true, progress = progress)
                }

                // An empty result counts as "nothing assigned" and clears the list. This is why
                // the observer's ignored empty emissions do not leave stale items on screen.
                if (updatedPlaylist.isEmpty()) {
                    Log.w("ScreenViewModel", "📭 Reload completed but playlist is empty for screen $screenId")
                    _playlistItems.value = emptyList()
                    _playlistMessage.value = "No playlist assigned yet"
                    _cacheState.value = CacheState(isLoading = false, progress = 0, isReady = false)
                    return@launch
                }

                _playlistItems.value = updatedPlaylist.map { it.toUI() }
                Log.d("ScreenViewModel", "✅ Reload + cache complete for screen $screenId")

                _cacheState.value = CacheState(isLoading = false, progress = 100, isReady = true)
                _playlistMessage.value = null
            } catch (e: CancellationException) {
                // A reload cancelled by a newer one leaves the state to the newer one.
                throw e
            } catch (e: Exception) {
                Log.e("ScreenViewModel", "❌ Error reloading playlist: ${e.message}", e)
                // Items already shown are kept after a failure, and only the message changes. An
                // empty list gets the same text as an empty reload.
                if (_playlistItems.value.isEmpty()) _playlistMessage.value = "No playlist assigned yet"
                else _playlistMessage.value = "Error updating playlist"
                _cacheState.value = CacheState(isLoading = false, progress = 0, isReady = false)
            }
        }
    }

    /**
     * Same as reloadPlaylist, under a second name for callers.
     */
    fun refreshPlaylist(screenId: Int) = reloadPlaylist(screenId)

    /**
     * Empty emissions are ignored, so this collector never clears the list. Clearing happens only
     * in reloadPlaylist or on remote delete. A repeated setup replaces the earlier collector.
     */
    fun observePlaylist(screenId: Int) {
        observeJob?.cancel()
        observeJob = viewModelScope.launch {
            repository.observePlaylist(screenId).collect { items ->
                if (items.isNotEmpty()) {
                    _playlistItems.value = items.map { it.toUI() }
                }
            }
        }
    }

    /**
     * PusherManager.disconnect is called on a shared object and drops the connection used for both
     * channels.
     */
    override fun onCleared() {
        super.onCleared()
        heartbeatJob?.cancel()
        cachingJob?.cancel()
        PusherManager.disconnect()
    }

    /**
     * Copies every field, but keeps localPath only if that file still exists. For example, a path
     * whose file was deleted becomes null.
     */
    private fun PlaylistItemEntity.toUI(): PlaylistItemUI {
        val safeLocalPath = localPath?.takeIf { File(it).exists() }
        return PlaylistItemUI(
            id = id,
            title = title,
            type = type,
            url = url,
            duration = duration,
            localPath = safeLocalPath
        )
    }

    /** Checks whether cached playlist files exist on disk */
    suspend fun hasCachedPlaylist(screenId: Int): Boolean {
        // Returns true only for a non-empty list whose every item has a non-null path to an
        // existing file. For example, three items with one null path give false. A repository
        // error also gives false.
        return try {
            val cached = repository.getLocalPlaylist(screenId)
            if (cached.isNotEmpty()) {
                cached.all { it.localPath?.let { path -> File(path).exists() } == true }
            } else false
        } catch (e: Exception) {
            Log.e("ScreenViewModel", "❌ Error checking cached playlist: ${e.message}")
            false
        }
    }

    /** Loads cached playlist into StateFlow without starting a new cache download */
    suspend fun loadCachedPlaylist(screenId: Int) {
        // Runs on the caller's dispatcher, unlike the IO load in setupScreen. It writes the same
        // ready or not-ready states, but uses its own messages.
        try {
            val cached = repository.getLocalPlaylist(screenId)
            if (cached.isNotEmpty()) {
                _playlistItems.value = cached.map { it.toUI() }
                _cacheState.value = CacheState(isLoading = false, progress = 100, isReady = true)
                _playlistMessage.value = null
            } else {
                _cacheState.value = CacheState(isLoading = false, progress = 0, isReady = false)
                _playlistMessage.value = "No cached playlist"
            }
        } catch (e: Exception) {
            _cacheState.value = CacheState(isLoading = false, progress = 0, isReady = false)
            _playlistMessage.value = "Error loading cache"
        }
    }



}
