/*
 * Decides what the landscape display shows: first a bundled intro video played through the
 * playlist player, then a screen chosen from pairing and screen state. One repository, built from
 * the app database and the API service, is shared by the pairing and screen view models, and the
 * screen view model is also handed the pairing view model. After the intro, loading takes
 * priority, then a pairing error, then the pairing code while unpaired, and finally the player
 * once a screen id is known.
 */
package com.caltavia.tab.landscape.ui

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caltavia.tab.landscape.data.AppDatabase
import com.caltavia.tab.landscape.data.PlaylistItemUI
import com.caltavia.tab.landscape.data.ScreenRepository
import com.caltavia.tab.landscape.network.ApiService
import com.caltavia.tab.landscape.viewmodel.PairingViewModel
import com.caltavia.tab.landscape.viewmodel.PairingViewModelFactory
import com.caltavia.tab.landscape.viewmodel.ScreenViewModel
import com.caltavia.tab.landscape.viewmodel.ScreenViewModelFactory
import com.caltavia.tv.landscape.ui.PairingScreen

/**
 * PairingOrPlayerScreen
 * ------------------------
 * Handles:
 *  1. Intro Video
 *  2. Pairing Screen
 *  3. Player Screen
 */
@Composable
fun PairingOrPlayerScreen() {
    val ctx = LocalContext.current
    // remember keeps the database and repository across recompositions, so both view models below
    // are built on the same repository instance.
    val db = remember { AppDatabase.getDatabase(ctx) }

    val repository = remember {
        ScreenRepository(
            context = ctx,
            apiService = ApiService,
            screenDao = db.screenDao(),
            playlistItemDao = db.playlistItemDao()
        )
    }

    // ViewModels
    val pairingViewModel: PairingViewModel = viewModel(
        factory = PairingViewModelFactory(repository)
    )
    // The screen view model receives the application context rather than the composable's context,
    // because a view model can outlive the activity.
    val screenViewModel: ScreenViewModel = viewModel(
        factory = ScreenViewModelFactory(
            context = LocalContext.current.applicationContext,
            repository = repository,
            pairingViewModel = pairingViewModel
        )
    )

    // Observe state
    val isPaired by pairingViewModel.isPaired
    val pairingCode by pairingViewModel.pairingCode
    val remainingTime by pairingViewModel.remainingTime
    val pairingError by pairingViewModel.errorMessage
    // Two screen sources are observed here: localScreen from pairing and screen from the screen
    // view model. The player branch combines them below.
    val localScreen by pairingViewModel.localScreen.collectAsState()

    val screen by screenViewModel.screen.collectAsState()
    val playlistItems by screenViewModel.playlistItems.collectAsState()
    val playlistMessage by screenViewModel.playlistMessage.collectAsState()
    val isLoading by screenViewModel.isLoading.collectAsState()
    val readyToPlay by screenViewModel.readyToPlay.collectAsState()

    // Intro video state
    var introFinished by remember { mutableStateOf(false) }

    // =========================================================
    // 1. INTRO VIDEO
    // =========================================================
    if (!introFinished) {
        val introUri = Uri.parse("asset:///vypa_boot_video.mp4")

        // The intro reuses the playlist player, so it is wrapped as a PlaylistItemUI; id -1 keeps
        // it apart from server items, and both url and localPath point at the bundled asset so no
        // download is attempted.
        val introItem = PlaylistItemUI(
            id = -1,
            title = "Startup Video",
            type = "video",
            url = introUri.toString(),         // MUST be String, not Uri
            duration = 0,
            localPath = introUri.toString()
        )

        // onPlaybackEnded sets introFinished, which triggers recomposition and moves on to the
        // pairing flow.
        PlayerScreen(
            item = introItem,
            onPlaybackEnded = {
                introFinished = true
                Log.d("PairingOrPlayerScreen", "\u2705 Intro video finished \u2014 proceeding to playback")
            }
        )
        // Returning early means no pairing or player UI is composed while the intro is still
        // playing.
        return
    }

    // =========================================================
    // 2. PAIRING FLOW
    // =========================================================
    when {
        // Loading
        isLoading -> {
            // Loading is checked first, so it hides both pairing errors and the pairing code for
            // as long as isLoading is true.
            LoadingScreen()
        }

        // Error State from ViewModel
        pairingError != null -> {
            // Retry calls resetPairing. This error screen stays visible until pairingError becomes
            // null again.
            ErrorScreen(
                message = "Unable to Generate Pairing Code",
                onRetry = { pairingViewModel.resetPairing() }
            )
        }

        !isPaired -> {
            // The code and its countdown come from the pairing view model and are shown until
            // isPaired turns true.
            PairingScreen(
                code = pairingCode,
                expiresSeconds = remainingTime
            )
        }

        else -> {
            // The locally stored screen wins when present. For example, if localScreen is null and
            // screen has id 7, the player opens with screenId 7.
            val currentScreen = localScreen ?:screen
            val id = currentScreen?.id
            if (id != null) {
                // A screen is known; show the player
                PlayerContainer(
                    screenViewModel = screenViewModel,
                    screenId = id
                )
            } else {
                // The device is paired but neither source has a screen id yet, so the spinner
                // stays until one of them emits.
                LoadingScreen()
            }
        }
        }

}
