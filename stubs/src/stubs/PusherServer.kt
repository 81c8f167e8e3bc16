package stubs

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

/**
 * Stand-in for the Pusher channels service, which can't be had here: protocol 7 over a plain websocket
 * on this machine. It gives each connection a socket_id, answers pings, subscribes public channels and
 * private ones whose auth is "key:HMAC-SHA256(secret, socket_id:channel)", and triggers events on them.
 */
class PusherServer(port: Int, private val key: String, private val secret: ByteArray) :
    WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    private val subscriptions = ConcurrentHashMap<WebSocket, MutableSet<String>>()
    private val started = CountDownLatch(1)

    init {
        isReuseAddr = true
    }

    fun begin(): PusherServer = apply {
        start()
        check(started.await(10, TimeUnit.SECONDS)) { "Pusher stand-in did not start" }
    }

    fun signature(socketId: String, channel: String) = "$key:" + hmacSha256(secret, "$socketId:$channel").toHex()

    fun isSubscribed(channel: String) = subscriptions.values.any { channel in it }

    fun trigger(channel: String, event: String, data: JSONObject) {
        subscriptions.filterValues { channel in it }.keys.forEach { it.send(message(event, data, channel)) }
    }

    override fun onStart() = started.countDown()

    /**
     * The handshake path is never read, so any app key connects here, while real Pusher closes the
     * connection with error 4001 for an unknown app.
     */
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val socketId = "${Random.nextInt(1, 1_000_000)}.${Random.nextInt(1, 1_000_000)}"
        conn.setAttachment(socketId)
        subscriptions[conn] = ConcurrentHashMap.newKeySet()
        conn.send(message("pusher:connection_established", JSONObject().put("socket_id", socketId).put("activity_timeout", 120)))
    }

    override fun onMessage(conn: WebSocket, text: String) {
        val msg = JSONObject(text)
        val data = msg.optJSONObject("data") ?: JSONObject()
        val channel = data.optString("channel")
        when (msg.optString("event")) {
            "pusher:ping" -> conn.send(message("pusher:pong", JSONObject()))
            "pusher:unsubscribe" -> subscriptions[conn]?.remove(channel)
            "pusher:subscribe" ->
                if (channel.startsWith("private-") && data.optString("auth") != signature(conn.getAttachment(), channel)) {
                    conn.send(message("pusher:error", JSONObject().put("message", "Invalid signature for $channel").put("code", 4009)))
                } else {
                    // Only private- channels are checked here, so a presence- channel subscribes
                    // without auth or channel_data, both of which real Pusher requires.
                    subscriptions[conn]?.add(channel)
                    conn.send(message("pusher_internal:subscription_succeeded", JSONObject(), channel))
                }
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        subscriptions.remove(conn)
    }

    override fun onError(conn: WebSocket?, ex: Exception) = System.err.println("Pusher stand-in: $ex")

    private fun message(event: String, data: JSONObject, channel: String? = null) =
        JSONObject().put("event", event).put("data", data.toString()).apply { if (channel != null) put("channel", channel) }.toString()
}

fun hmacSha256(secret: ByteArray, text: String): ByteArray =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())

fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
