/*
 * Resolves the device's location as a suspending call by trying sources in a fixed order and
 * returning the first that yields coordinates. getCurrentLocation runs on the IO dispatcher and
 * first consults isEmulator, then hasLocationPermission. It then tries the fused provider's cached
 * fix, a fresh high-accuracy request on Android 12 and later, a second cache read after a pause,
 * and finally getLocationFromIP. Each stage returns early on success. Null comes back only when
 * permission is missing or every source fails.
 */
package com.caltavia.tab.landscape.network

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

object LocationHelper {

    private const val TAG = "LocationHelper"

    suspend fun getCurrentLocation(context: Context): Location? = withContext(Dispatchers.IO) {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

        // --- Emulator handling ---
        if (isEmulator()) {
            Log.w(TAG, "🧭 Using mock location for emulator (Lagos, NG)")
            // Returned before the permission check, so an emulator gets these fixed coordinates
            // even with no location grant.
            val mockLocation = Location("mock").apply {
                latitude = 6.5244
                longitude = 3.3792
            }
            return@withContext mockLocation
        }

        // --- Permission check ---
        if (!hasLocationPermission(context)) {
            Log.e(TAG, "❌ Location permission not granted")
            return@withContext null
        }

        // --- Try getting last known location ---
        val lastLocation = fusedLocationClient.lastLocation.await()
        // A null cache does not end the search; it falls through to the active request and then
        // the retry.
        if (lastLocation != null) {
            Log.d(TAG, "📍 Using cached GPS location: ${lastLocation.latitude}, ${lastLocation.longitude}")
            return@withContext lastLocation
        }

        // --- Try getting a fresh location (Android 12+) ---
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // A null cancellation token means this request is not cancelled from here; any
                // thrown failure is logged and the search moves on to the retry.
                val freshLocation = fusedLocationClient.getCurrentLocation(
                    Priority.PRIORITY_HIGH_ACCURACY, null
                ).await()

                if (freshLocation != null) {
                    Log.d(TAG, "📡 Fresh GPS fix: ${freshLocation.latitude}, ${freshLocation.longitude}")
                    return@withContext freshLocation
                }
            } catch (e: Exception) {
                Log.e(TAG, "⚠️ getCurrentLocation() failed: ${e.message}")
            }
        }

        // --- Retry once after short delay ---
        delay(2000)
        // The cache is read again after the two-second pause, since a fix produced during the wait
        // may now be stored there.
        val retryLocation = fusedLocationClient.lastLocation.await()
        if (retryLocation != null) {
            Log.d(TAG, "📍 Retry success: ${retryLocation.latitude}, ${retryLocation.longitude}")
            return@withContext retryLocation
        }

        // --- Fallback: approximate location via IP ---
        val fallbackLocation = getLocationFromIP()
        if (fallbackLocation != null) {
            Log.d(TAG, "🌐 Using IP-based location: ${fallbackLocation.latitude}, ${fallbackLocation.longitude}")
            return@withContext fallbackLocation
        }

        Log.e(TAG, "❌ Could not get any location (GPS & IP failed)")
        return@withContext null
    }

    private suspend fun getLocationFromIP(): Location? = withContext(Dispatchers.IO) {
        try {
            // Connect and read timeouts are 15,000 ms each, so on a slow network this stage can
            // hold the caller for tens of seconds before giving up.
            val response = URL("https://ipapi.co/json/").openConnection().apply {
                connectTimeout = 15_000
                readTimeout = 15_000
            }.getInputStream().bufferedReader().use { it.readText() }
            val json = JSONObject(response)
            // optDouble yields NaN when a field is missing or not numeric, so a reply lacking
            // either coordinate returns null rather than a location at 0,0.
            val lat = json.optDouble("latitude", Double.NaN)
            val lon = json.optDouble("longitude", Double.NaN)
            if (!lat.isNaN() && !lon.isNaN()) {
                Location("ip").apply {
                    latitude = lat
                    longitude = lon
                }
            } else null
        } catch (e: Exception) {
            // Network, HTTP and JSON errors all end here as null, which lets getCurrentLocation
            // log its final failure and return null.
            Log.e(TAG, "⚠️ Failed to get IP location: ${e.message}")
            null
        }
    }

    private fun isEmulator(): Boolean {
        // Every build string is lowercased so the substring tests below ignore case.
        val fingerprint = Build.FINGERPRINT.lowercase()
        val model = Build.MODEL.lowercase()
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        val product = Build.PRODUCT.lowercase()
        // Any single match counts. The manufacturer test names an emulator's maker, not the
        // platform vendor, whose own phones are real devices.
        return fingerprint.contains("generic") ||
                fingerprint.contains("emulator") ||
                model.contains("sdk") ||
                model.contains("emulator") ||
                manufacturer.contains("genymotion") ||
                brand.contains("generic") ||
                product.contains("sdk")
    }

    private fun hasLocationPermission(context: Context): Boolean {
        // Either grant is enough, so a coarse-only grant still lets the fused provider be queried.
        val fine = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        return fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED
    }
}
