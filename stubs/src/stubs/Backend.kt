package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the screens backend and its dashboard, which can't be had here: a small working server
 * on this machine, real state in memory, JWTs signed with HMAC-SHA256, Pusher auth signed for the
 * token's user only, and its events sent through [PusherServer]. It serves media files from a folder.
 *
 * App API: POST /Pairing/create, GET /Pairing/status/{code}, GET /Player/{id}; with the screen's JWT as
 * Bearer: POST /Screens/{id}/heartbeat, POST /Screens/{id}/location, GET /Screens/{id}/exists,
 * POST /PusherAuth/auth. Dashboard: POST /dashboard/pair/{code}?user=U, PUT /dashboard/screens/{id}/playlist
 * (a JSON array of {title, type, url, duration}; ?event=new-content sends that event instead),
 * DELETE /dashboard/screens/{id}, GET /dashboard/screens/{id}, PUT /dashboard/refuse-pairing?on=true|false.
 * GET /media/{name} serves a file of the media folder.
 */
class Backend(port: Int = 0, pusherPort: Int = 0, private val mediaDir: File = File("media")) {

    class Screen(val id: Int, val userId: Int, val createdAt: String) {
        var lastSeen = ""
        var location: JSONObject? = null
        var items = JSONArray()
    }

    private val secret = SecureRandom().generateSeed(32)
    val pusher = PusherServer(pusherPort, KEY, secret)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val codes = ConcurrentHashMap.newKeySet<String>()
    private val pairedCodes = ConcurrentHashMap<String, Screen>()
    private val screens = ConcurrentHashMap<Int, Screen>()
    private val nextId = AtomicInteger()

    @Volatile
    var refusePairing = false

    @Volatile
    var expiresIn = 300

    val url get() = "http://127.0.0.1:${server.address.port}"

    fun start(): Backend = apply {
        pusher.begin()
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            try {
                respond(ex)
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    /** The dashboard pairs a code: creates the screen and sends "screen-paired" on pairing-{code}. */
    fun pair(code: String, userId: Int): Screen {
        require(code in codes) { "Unknown pairing code $code" }
        val screen = Screen(nextId.incrementAndGet(), userId, Instant.now().toString())
        screens[screen.id] = screen
        pairedCodes[code] = screen
        pusher.trigger("pairing-$code", "screen-paired", JSONObject().put("screen_id", screen.id).put("user_id", userId))
        return screen
    }

    /** Sets a screen's playlist and tells its user's private channel, by "playlist_updated" or "new-content". */
    fun setPlaylist(screenId: Int, items: JSONArray, event: String = "playlist_updated") {
        val screen = screens.getValue(screenId)
        screen.items = JSONArray((0 until items.length()).map { JSONObject(items.getJSONObject(it).toString()).put("id", nextId.incrementAndGet()) })
        val data = if (event == "new-content") JSONObject().put("message", "Reload your playlist") else JSONObject().put("screen_id", screenId)
        pusher.trigger("private-user-${screen.userId}", event, data)
    }

    fun deleteScreen(screenId: Int) {
        screens.remove(screenId) ?: throw NoSuchElementException("Unknown screen $screenId")
        pusher.trigger("screen-$screenId", "screen-deleted", JSONObject().put("screen_id", screenId).put("message", "Screen deleted from the dashboard"))
    }

    fun screen(screenId: Int): JSONObject? = screens[screenId]?.let { s ->
        JSONObject().put("id", s.id).put("userid", s.userId).put("last_seen", s.lastSeen).put("location", s.location ?: JSONObject.NULL)
    }

    private fun respond(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/').split('/')
        if (ex.requestMethod == "GET" && path.size == 2 && path[0] == "media") return sendFile(ex, File(mediaDir, path[1]))
        val (status, body) = try {
            route(ex.requestMethod, path, parseForm(ex.requestURI.rawQuery), ex)
        } catch (e: Exception) {
            (if (e is NoSuchElementException || e is IllegalArgumentException) 404 else 400) to JSONObject().put("error", e.toString())
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(method: String, p: List<String>, query: Map<String, String>, ex: HttpExchange): Pair<Int, JSONObject> = when {
        method == "POST" && p == listOf("Pairing", "create") -> createPair()
        method == "GET" && p.size == 3 && p[0] == "Pairing" && p[1] == "status" -> pairingStatus(p[2])
        method == "GET" && p.size == 2 && p[0] == "Player" -> 200 to player(screens.getValue(p[1].toInt()))
        p.size == 3 && p[0] == "Screens" -> screenCall(method, p[1].toInt(), p[2], ex)
        method == "POST" && p == listOf("PusherAuth", "auth") -> pusherAuth(ex)
        p.firstOrNull() == "dashboard" -> dashboard(method, p.drop(1), query, ex)
        else -> 404 to JSONObject().put("error", "No route $method /${p.joinToString("/")}")
    }

    private fun createPair(): Pair<Int, JSONObject> {
        if (refusePairing) return 503 to JSONObject().put("error", "Pairing is refused")
        val code = (1..6).map { SecureRandom().nextInt(10) }.joinToString("")
        codes += code
        return 200 to JSONObject().put("pairing_code", code).put("pairing_url", "$url/pair?code=$code").put("expires_in", expiresIn)
    }

    private fun pairingStatus(code: String): Pair<Int, JSONObject> {
        require(code in codes) { "Unknown pairing code $code" }
        val screen = pairedCodes[code] ?: return 200 to JSONObject().put("status", "pending")
        return 200 to JSONObject().put("status", "paired").put("screen_id", screen.id).put("user_id", screen.userId)
    }

    private fun player(s: Screen) = JSONObject()
        .put("screen", JSONObject().put("id", s.id).put("userid", s.userId).put("name", "Screen ${s.id}")
            .put("last_seen", s.lastSeen).put("assigned_playlist", if (s.items.length() > 0) s.id else 0)
            .put("is_paired", 1).put("type", "landscape").put("created_at", s.createdAt).put("status", "active"))
        .put("playlist", JSONObject().put("items", s.items))
        .put("jwt", issueToken(s))
        .put("pusher", JSONObject().put("key", KEY).put("cluster", "local"))

    private fun screenCall(method: String, id: Int, action: String, ex: HttpExchange): Pair<Int, JSONObject> {
        val claims = claims(ex)
        if (claims == null || claims.optInt("sub") != id) return 401 to JSONObject().put("error", "Bad token")
        return when {
            method == "GET" && action == "exists" -> 200 to JSONObject().put("exists", screens.containsKey(id))
            method == "POST" && action == "heartbeat" -> {
                screens.getValue(id).lastSeen = Instant.now().toString()
                200 to JSONObject().put("ok", true)
            }
            method == "POST" && action == "location" -> {
                val body = JSONObject(ex.requestBody.readBytes().decodeToString())
                screens.getValue(id).location = JSONObject().put("latitude", body.getDouble("latitude")).put("longitude", body.getDouble("longitude"))
                200 to JSONObject().put("ok", true)
            }
            else -> 404 to JSONObject().put("error", "No such screen action")
        }
    }

    private fun pusherAuth(ex: HttpExchange): Pair<Int, JSONObject> {
        val form = parseForm(ex.requestBody.readBytes().decodeToString())
        val channel = form["channel_name"].orEmpty()
        val claims = claims(ex) ?: return 401 to JSONObject().put("error", "Bad token")
        if (channel != "private-user-${claims.optInt("user_id")}") return 403 to JSONObject().put("error", "Not your channel")
        return 200 to JSONObject().put("auth", pusher.signature(form["socket_id"].orEmpty(), channel))
    }

    private fun dashboard(method: String, p: List<String>, query: Map<String, String>, ex: HttpExchange): Pair<Int, JSONObject> = when {
        method == "POST" && p.size == 2 && p[0] == "pair" -> 200 to player(pair(p[1], query["user"]?.toInt() ?: 1))
        method == "PUT" && p == listOf("refuse-pairing") -> 200 to JSONObject().put("refuse", query["on"].toBoolean().also { refusePairing = it })
        method == "PUT" && p.size == 3 && p[0] == "screens" && p[2] == "playlist" -> {
            setPlaylist(p[1].toInt(), JSONArray(ex.requestBody.readBytes().decodeToString()), query["event"] ?: "playlist_updated")
            200 to player(screens.getValue(p[1].toInt()))
        }
        method == "DELETE" && p.size == 2 && p[0] == "screens" -> 200 to JSONObject().put("deleted", p[1].toInt().also(::deleteScreen))
        method == "GET" && p.size == 2 && p[0] == "screens" -> 200 to screen(p[1].toInt())!!
        else -> 404 to JSONObject().put("error", "No dashboard route")
    }

    private fun sendFile(ex: HttpExchange, file: File) {
        if (!file.isFile) return ex.sendResponseHeaders(404, -1)
        ex.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(ex.responseBody) }
    }

    private fun issueToken(s: Screen): String {
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = b64(JSONObject().put("sub", s.id).put("user_id", s.userId).toString().toByteArray())
        return "$head.$body.${b64(hmacSha256(secret, "$head.$body"))}"
    }

    /** The claims of a Bearer token this backend signed, or null. A deleted screen's token still verifies. */
    private fun claims(ex: HttpExchange): JSONObject? {
        val parts = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.split('.') ?: return null
        if (parts.size != 3) return null
        val expected = b64(hmacSha256(secret, "${parts[0]}.${parts[1]}"))
        if (!MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) return null
        return JSONObject(Base64.getUrlDecoder().decode(parts[1]).decodeToString())
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun parseForm(text: String?): Map<String, String> = text.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    companion object {
        const val KEY = "stand-in-key"
    }
}

/** Runs the stand-in by hand: args API port (8080), Pusher port (6001), media folder (media). */
fun main(args: Array<String>) {
    val backend = Backend(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.toInt() ?: 6001, File(args.getOrNull(2) ?: "media")).start()
    println("Backend stand-in at ${backend.url}, Pusher stand-in at ws://127.0.0.1:${backend.pusher.port}")
    println("App settings: -Dapi.base.url=${backend.url} -Dpusher.host=127.0.0.1 -Dpusher.port=${backend.pusher.port}")
}
