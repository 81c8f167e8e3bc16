/*
 * Chooses one of three views from the ScreenViewModel's state flows: download progress, the
 * current playlist item, or a message. Once per screenId it loads the screen's playlist, from the
 * cache if one exists and otherwise from the network. Playback moves forward by raising a step
 * counter. Items that are not video or audio raise it with a timer, and PlayerScreen's end
 * callback raises it as well.
 */
package com.caltavia.tab.landscape.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.caltavia.tab.landscape.viewmodel.ScreenViewModel
import kotlinx.coroutines.delay

/**
 * Plays the screen's playlist in order and loops. Video and audio advance when they end; any other
 * item is shown for its duration in seconds.
 */
@Composable
fun PlayerContainer(screenViewModel: ScreenViewModel, screenId: Int) {
    val cacheState by screenViewModel.cacheState.collectAsState()
    val readyToPlay by screenViewModel.readyToPlay.collectAsState()
    val playlistItems by screenViewModel.playlistItems.collectAsState()
    val playlistMessage by screenViewModel.playlistMessage.collectAsState()
    // Counts every step, so a one-item playlist still restarts its player.
    var step by remember(screenId) { mutableStateOf(0) }

    // Keyed on screenId, so the load runs again only when the screen changes, not on every
    // recomposition.
    LaunchedEffect(screenId) {
        if (screenViewModel.hasCachedPlaylist(screenId)) screenViewModel.loadCachedPlaylist(screenId)
        else screenViewModel.refreshPlaylist(screenId)
    }

    when {
        // Loading is checked before readyToPlay, so a refresh shows its progress instead of the
        // old item.
        cacheState.isLoading -> LoadingScreen("Downloading playlist ${cacheState.progress}%")

        readyToPlay -> {
            // With 3 items, step 3 shows item 0 again, which makes the playlist loop.
            val item = playlistItems[step % playlistItems.size]
            if (item.type.lowercase() != "video" && item.type.lowercase() != "audio") {
                // Keyed on step, so each new item starts its own timer and the previous timer is
                // cancelled.
                LaunchedEffect(step) {
                    // duration is in seconds; for example, 5 gives a 5000 ms wait.
                    delay(item.duration * 1000L)
                    step++
                }
            }
            // Throws away PlayerScreen's remembered state whenever step changes.
            key(step) {
                PlayerScreen(item = item, onPlaybackEnded = { step++ })
            }
        }

        else -> Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            Text(playlistMessage ?: "No playlist assigned yet", color = Color.White, fontSize = 24.sp)
        }
    }
}
