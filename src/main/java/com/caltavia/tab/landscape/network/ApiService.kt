/*
 * Blocking HttpURLConnection calls to the backend, run on the IO dispatcher. Each public method
 * names one endpoint and passes request the HTTP method, the path, an optional bearer token and an
 * optional JSON body. request returns the parsed response body. It throws an IOException that
 * carries the status, method, path and error text when the status is outside 2xx.
 */
package com.caltavia.tab.landscape.network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The backend's REST API. Every call answers the response body as JSON and throws on a network
 * error or a status outside 2xx. The base URL is the setting api.base.url.
 */
object ApiService {

    /**
     * Read again on every call, so changing the system property redirects all later requests; the
     * tests rely on this to point the app at other servers.
     */
    val BASE_URL: String get() = System.getProperty("api.base.url", "https://api.example")

    /**
     * Connect and read timeouts in milliseconds, 15 s each.
     */
    private const val TIMEOUT = 15_000

    suspend fun createPair(): JSONObject = request("POST", "/Pairing/create")

    suspend fun checkPairingStatus(code: String): JSONObject = request("GET", "/Pairing/status/$code")

    suspend fun getPlayer(screenId: Int): JSONObject = request("GET", "/Player/$screenId")

    suspend fun sendHeartbeat(screenId: Int, jwt: String?): JSONObject =
        request("POST", "/Screens/$screenId/heartbeat", jwt)

    suspend fun sendLocation(screenId: Int, jwt: String, lat: Double, lon: Double): JSONObject =
        request("POST", "/Screens/$screenId/location", jwt, JSONObject().put("latitude", lat).put("longitude", lon))

    suspend fun checkScreenExists(screenId: Int, jwt: String): JSONObject =
        request("GET", "/Screens/$screenId/exists", jwt)

    private suspend fun request(method: String, path: String, jwt: String? = null, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val conn = URL(BASE_URL + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = TIMEOUT
                conn.readTimeout = TIMEOUT
                conn.setRequestProperty("Accept", "application/json")
                // Calls made without a token send no Authorization header at all.
                if (jwt != null) conn.setRequestProperty("Authorization", "Bearer $jwt")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    // Writing the body before reading responseCode is needed, because reading the
                    // code sends the request.
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = conn.responseCode
                // Statuses of 400 and above are read from errorStream, which can be null; that
                // gives an empty text.
                val text = (if (status < 400) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                // Only 200..299 pass. For example, a 404 throws "HTTP 404 from GET /Player/7: "
                // followed by the error text.
                if (status !in 200..299) throw IOException("HTTP $status from $method $path: $text")
                // An empty or blank 2xx body becomes an empty JSONObject, so callers see missing
                // keys instead of a parse error.
                JSONObject(text.ifBlank { "{}" })
            } finally {
                // Runs on both success and failure, so no connection stays open.
                conn.disconnect()
            }
        }
}
