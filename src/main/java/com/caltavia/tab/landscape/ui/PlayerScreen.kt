/*
 * Shows one playlist item full screen, using the cached local file when it exists and the remote
 * URL otherwise, then choosing a composable by the item's type. The video and audio players each
 * build an ExoPlayer that is remembered per source and starts playing once prepared. A listener
 * added in a DisposableEffect reports the end of playback or an error through onPlaybackEnded, and
 * the same effect releases the player when it is disposed. Video switches its resize mode once the
 * frame size is known, while audio shows a spinner, a looping GIF or a paused message. Images and
 * unsupported types never call onPlaybackEnded.
 */
package com.caltavia.tab.landscape.ui

import android.net.Uri
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.ImageLoader
import coil.compose.rememberAsyncImagePainter
import coil.decode.GifDecoder
import com.caltavia.tab.landscape.R
import com.caltavia.tab.landscape.data.PlaylistItemUI
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Log tag for PlayerScreen and VideoPlayer; AudioPlayer and AudioGifAnimation log under their own
 * literal tags.
 */
private const val TAG = "PlayerScreen"

@Composable
fun PlayerScreen(
    item: PlaylistItemUI,
    onPlaybackEnded: () -> Unit
) {
    // The local path is used only when it is non-empty and the file exists at composition time, so
    // a missing cache file falls back to streaming item.url.
    val actualSource = if (!item.localPath.isNullOrEmpty() && java.io.File(item.localPath).exists()) {
        Log.d(TAG, "🎵 Using cached file: ${item.localPath}")
        item.localPath
    } else {
        Log.d(TAG, "🌐 Streaming from remote: ${item.url}")
        item.url
    }

    // Matching is case-insensitive, so a type of "Video" reaches VideoPlayer, while the original,
    // un-lowercased type is passed to UnsupportedTypeScreen.
    when (item.type.lowercase()) {
        "video" -> VideoPlayer(actualSource, onPlaybackEnded)
        "image" -> ImagePlayer(actualSource)
        "audio" -> AudioPlayer(actualSource, onPlaybackEnded)
        else -> UnsupportedTypeScreen(item.type)
    }
}

/**
 * Takes no end callback, so the image stays on screen until the caller composes a different item.
 */
@Composable
fun ImagePlayer(source: String) {
    val painter = rememberAsyncImagePainter(
        model = if (source.startsWith("/")) {
            Uri.fromFile(java.io.File(source))
        } else {
            Uri.parse(source)
        }
    )
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}

@OptIn(UnstableApi::class)
@Composable
fun VideoPlayer(source: String, onPlaybackEnded: () -> Unit) {
    val context = LocalContext.current
    // Uses the same path rule as ImagePlayer, so a cached file and a remote URL both reach
    // ExoPlayer as Uris.
    val exoUri = if (source.startsWith("/")) java.io.File(source).toUri() else source.toUri()
    val resizeMode = remember { mutableStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    // Starts true so the spinner shows before the first state callback arrives.
    val isLoading = remember { mutableStateOf(true) }
    val dataSourceFactory = DefaultDataSource.Factory(context)

    // Keyed on source, so a new player is built only when the source changes; because the
    // DisposableEffect is keyed on the player, the old one is released at that point.
    val player = remember(source) {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(exoUri))
                prepare()
                playWhenReady = true
            }
    }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // The spinner shows only while buffering; READY, ENDED and IDLE all hide it.
                isLoading.value = (state == Player.STATE_BUFFERING)
                if (state == Player.STATE_ENDED) {
                    onPlaybackEnded()
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "🎥 Video error: ${error.message}")
                // Errors are reported as an end of playback, so the caller can move on instead of
                // stalling on a broken item.
                onPlaybackEnded()
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    // Wait for the video format, then fit landscape videos and fill portrait ones
    LaunchedEffect(player) {
        // Polls every 50 ms until the player reports a video format, or until the coroutine is
        // cancelled by a player change or by leaving composition.
        while (player.videoFormat == null && isActive) {
            delay(50)
        }
        player.videoFormat?.let {
            // For example, 1920×1080 gives FIT, 1080×1920 gives FILL, and a square frame counts as
            // landscape and gives FIT.
            resizeMode.value =
                if (it.width >= it.height) AspectRatioFrameLayout.RESIZE_MODE_FIT
                else AspectRatioFrameLayout.RESIZE_MODE_FILL
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (isLoading.value) {
            CircularProgressIndicator()
        }
        // The factory runs once and sets the initial resize mode, and update reapplies resizeMode
        // when the LaunchedEffect changes that state.
        AndroidView(
            factory = {
                PlayerView(it).apply {
                    this.player = player
                    // No on-screen controls are shown, so playback runs without user interaction.
                    useController = false
                    this.resizeMode = resizeMode.value
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = {
                it.resizeMode = resizeMode.value
            }
        )
    }
}

@OptIn(UnstableApi::class)
@Composable
fun AudioPlayer(source: String, onPlaybackEnded: () -> Unit) {
    val context = LocalContext.current
    val exoUri = if (source.startsWith("/")) java.io.File(source).toUri() else source.toUri()
    val isLoading = remember { mutableStateOf(true) }
    val isPlaying = remember { mutableStateOf(false) }

    val player = remember(source) {
        // Built with the default media source factory, unlike VideoPlayer, which supplies its own
        // DefaultDataSource factory.
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(exoUri))
            prepare()
            playWhenReady = true
        }
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                isLoading.value = (state == Player.STATE_BUFFERING)
                // Both this callback and onIsPlayingChanged write isPlaying, and the later
                // callback wins.
                isPlaying.value = (state == Player.STATE_READY && player.playWhenReady)
                if (state == Player.STATE_ENDED) {
                    onPlaybackEnded()
                }
            }
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying.value = playing
            }
            override fun onPlayerError(error: PlaybackException) {
                Log.e("AudioPlayer", "🎵 Audio error: ${error.message}")
                onPlaybackEnded()
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    // When playback ends, both flags are false, so "Audio paused" stays visible until the caller
    // replaces the item.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (isLoading.value) {
            CircularProgressIndicator()
        } else if (isPlaying.value) {
            AudioGifAnimation()
        } else {
            Text("Audio paused", textAlign = TextAlign.Center)
        }
    }
}

@Composable
fun AudioGifAnimation() {
    val context = LocalContext.current

    // Use Coil ImageLoader with GIF decoder
    val imageLoader = remember {
        // Kept in remember so the loader and its GIF decoder are built once per composition
        // instance rather than on every recomposition.
        ImageLoader.Builder(context)
            .components {
                add(GifDecoder.Factory())
            }
            .build()
    }

    // Addresses the bundled raw resource by package name and resource id, so Coil can load it like
    // any other Uri.
    val resourceUri = Uri.parse(
        "android.resource://${context.packageName}/${R.raw.audio_mix}"
    )

    Log.d("AudioGifAnimation", "Loading centered GIF: $resourceUri")

    val painter = rememberAsyncImagePainter(
        model = resourceUri,
        imageLoader = imageLoader
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(0.dp)
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // Takes 80% of the black box's width and height, centred, and Fit keeps the GIF's aspect
        // ratio within that area.
        Image(
            painter = painter,
            contentDescription = "Playing animation",
            modifier = Modifier
                .fillMaxWidth(0.8f)  // smaller, center
                .fillMaxHeight(0.8f),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
fun UnsupportedTypeScreen(type: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Unsupported media type: $type")
    }
}
