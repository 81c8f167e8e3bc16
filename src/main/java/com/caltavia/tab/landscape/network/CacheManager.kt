package com.caltavia.tab.landscape.network

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Downloads files to app-internal storage.
 *
 * Files are stored in: filesDir/playlist_<screenId>/<fileName(url)>
 *
 * downloadFilesWithProgress returns a Flow of (localPath, completedCount), emitted
 * as each download finishes.
 */
object CacheManager {

    private const val TAG = "CacheManager"
    private const val CONNECT_TIMEOUT = 15_000
    private const val READ_TIMEOUT    = 20_000
    private const val MAX_CONCURRENT_DOWNLOADS = 5

    fun getCacheDir(context: Context, screenId: Int): File {
        val dir = File(context.filesDir, "playlist_$screenId")
        if (!dir.exists()) {
            // If mkdirs fails the directory is still returned, and later writes into it fail.
            if (dir.mkdirs()) Log.d(TAG, "📁 Created cache directory: $dir")
        }
        return dir
    }

    fun clearCache(context: Context, screenId: Int) {
        // getCacheDir creates the directory if absent, so it always exists just before being
        // deleted.
        val dir = getCacheDir(context, screenId)
        if (dir.exists()) {
            dir.deleteRecursively()
            Log.d(TAG, "🧹 Cleared cache for screen $screenId")
        }
    }

    /**
     * A UUID made from the whole URL, then the text after its last slash (query string included),
     * so two URLs ending in the same segment get files of their own.
     */
    fun fileName(url: String) = "${UUID.nameUUIDFromBytes(url.toByteArray())}_${url.substringAfterLast("/")}"

    /**
     * Downloads a single file. Returns the local absolute path, or null on failure.
     * If already cached, returns existing path immediately.
     */
    private suspend fun downloadFile(context: Context, screenId: Int, url: String): String? =
        withContext(Dispatchers.IO) {
            val fileName = fileName(url)
            val cacheDir = getCacheDir(context, screenId)
            val outFile  = File(cacheDir, fileName)

            // A non-empty file already on disk counts as cached and is returned without any
            // network request.
            if (outFile.exists() && outFile.length() > 0) return@withContext outFile.absolutePath

            var conn: HttpURLConnection? = null
            try {
                conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = CONNECT_TIMEOUT
                    readTimeout    = READ_TIMEOUT
                    instanceFollowRedirects = true
                }
                conn.connect()
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "❌ Failed to download $url — HTTP ${conn.responseCode}")
                    return@withContext null
                }
                conn.inputStream.use { input ->
                    FileOutputStream(outFile).use { output -> input.copyTo(output) }
                }
                // An empty response body is deleted so the directory holds no zero-length entries.
                if (outFile.length() == 0L) {
                    outFile.delete()
                    Log.e(TAG, "⚠️ Empty file for $url — skipped")
                    return@withContext null
                }
                Log.d(TAG, "💾 Cached: $fileName → ${outFile.absolutePath}")
                outFile.absolutePath
            } catch (e: Exception) {
                Log.e(TAG, "❌ Failed to cache $url", e)
                // A copy cut off midway is deleted, so it is never taken as cached later.
                outFile.delete()
                null
            } finally {
                conn?.disconnect()
            }
        }

    /**
     * Downloads [urls] concurrently (at most MAX_CONCURRENT_DOWNLOADS at a time) and emits
     * (localPath, completedCount) after each file finishes. localPath is null on failure.
     */
    fun downloadFilesWithProgress(
        context: Context,
        screenId: Int,
        urls: List<String>
    ): Flow<Pair<String?, Int>> = channelFlow {
        // Every URL gets a coroutine at once, but only five hold a permit and download at any
        // moment.
        val sem = Semaphore(MAX_CONCURRENT_DOWNLOADS)
        var completed = 0
        val jobs = urls.map { url ->
            launch {
                sem.withPermit {
                    val path = try {
                        downloadFile(context, screenId, url)
                    } catch (e: Exception) {
                        Log.e(TAG, "❌ Exception downloading $url", e)
                        null
                    }
                    // The count is of finished downloads, failures included, so with 3 URLs the
                    // last emission carries 3 whatever the outcome.
                    completed++
                    send(path to completed)   // emit result + running count
                }
            }
        }
        // Closing only after every job has joined makes collection end once all results have been
        // sent.
        jobs.joinAll()
        close()
    }
}
