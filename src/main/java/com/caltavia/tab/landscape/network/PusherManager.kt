/*
 * Keeps the app's Pusher websocket links and turns the events it receives into calls to the
 * caller's callbacks. A shared client connects as soon as the object is first used and carries the
 * public pairing channel and screen channel, each one replaced when its connect method is called
 * again. The private user channel gets its own client, built again on every call so that its
 * authorizer carries the JWT it was given. disconnect unsubscribes all channels, clears the saved
 * references and shuts down both clients.
 */
package com.caltavia.tab.landscape.network

import android.util.Log
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.Channel
import com.pusher.client.channel.PrivateChannel
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import com.pusher.client.util.HttpAuthorizer
import org.json.JSONObject

object PusherManager {
    private const val TAG = "PusherManager"
    private const val APP_KEY = "YOUR_PUSHER_APP_KEY"
    private const val CLUSTER = "mt1"

    /**
     * Built once, when the object is first used, so pusher.host and pusher.port must already be
     * set by then to take effect on the shared client.
     */
    private val options = pusherOptions()
    private val pusher = Pusher(APP_KEY, options)

    private var pairingChannel: Channel? = null
    private var screenChannel: Channel? = null

    // Separate Pusher instance for user-authenticated channel
    private var userPusher: Pusher? = null
    private var userChannel: PrivateChannel? = null

    init {
        // Log Pusher connection lifecycle
        pusher.connection.bind(ConnectionState.ALL, object : ConnectionEventListener {
            override fun onConnectionStateChange(change: ConnectionStateChange) {
                Log.d(TAG, "📡 Pusher state: ${change.previousState} → ${change.currentState}")
            }

            override fun onError(message: String?, code: String?, e: Exception?) {
                Log.e(TAG, "❌ Pusher connection error: $message (code: $code)", e)
            }
        })

        // The shared client connects on first use of PusherManager, whether or not any channel has
        // been requested yet.
        pusher.connect()
    }

    // 🔐 Subscribe to pairing channel for this screen
    fun connectToPairingChannel(code: String, onPaired: (JSONObject) -> Unit) {
        val channelName = "pairing-$code"
        Log.d(TAG, "📡 Subscribing to pairing channel: $channelName")

        // Only one pairing channel is kept: calling again with a new code first drops the old
        // subscription, so code "123" after "abc" leaves only "pairing-123".
        if (pairingChannel != null) {
            pusher.unsubscribe(pairingChannel!!.name)
        }

        pairingChannel = pusher.subscribe(channelName)
        pairingChannel?.bind("screen-paired") { event: PusherEvent ->
            Log.d(TAG, "🎯 Pairing event: ${event.data}")
            // The event data is parsed as JSON with no guard here, so a payload that is not a JSON
            // object throws inside the event callback.
            val json = JSONObject(event.data)
            onPaired(json)
        }
    }

    // 🎵 Subscribe to private-user-{id} for real-time updates (new content, playlist refresh)
    fun connectToUserChannel(
        userId: Int,
        jwt: String,
        onNewContent: (JSONObject) -> Unit,
        onPlaylistUpdated: ((JSONObject) -> Unit)? = null
    ) {
        val channelName = "private-user-$userId"
        Log.d(TAG, "📡 Subscribing to user channel: $channelName")

        // Disconnect existing user Pusher if any
        userChannel?.let {
            userPusher?.unsubscribe(it.name)
            userPusher?.disconnect()
        }

        // Build auth with JWT
        val authorizer = HttpAuthorizer("${ApiService.BASE_URL}/PusherAuth/auth")
        authorizer.setHeaders(mapOf("Authorization" to "Bearer $jwt"))

        val userOptions = pusherOptions()
            .setAuthorizer(authorizer)

        // A client separate from the shared one is needed because the authorizer is fixed in the
        // options at construction, and only this channel needs the Bearer header.
        userPusher = Pusher(APP_KEY, userOptions)
        userPusher?.connect()

        // The name starts with "private-", which Pusher requires for private channels, so
        // subscribing triggers an auth request to the PusherAuth endpoint.
        val channel = userPusher?.subscribePrivate(channelName)
        if (channel == null) {
            Log.e(TAG, "❌ Failed to subscribe to $channelName")
            return
        }
        userChannel = channel

        // Listen for new-content events
        userChannel?.bind("new-content", object : PrivateChannelEventListener {
            override fun onSubscriptionSucceeded(ch: String?) {
                Log.d(TAG, "✅ Subscribed to $ch")
            }
            override fun onAuthenticationFailure(msg: String?, e: Exception?) {
                Log.e(TAG, "❌ Auth failure on $channelName: $msg", e)
            }
            override fun onEvent(event: PusherEvent?) {
                event?.data?.let { data ->
                    Log.d(TAG, "🆕 New content: $data")
                    val json = JSONObject(data)
                    val msg = json.optString("message", "")
                    // Smart routing: "Reload your playlist" → playlist refresh
                    if (msg.contains("Reload your playlist", ignoreCase = true)) {
                        Log.d(TAG, "🔁 Triggering playlist reload...")
                        onPlaylistUpdated?.invoke(json)
                    } else {
                        onNewContent(json)
                    }
                }
            }
        })

        // Listen for playlist_updated events
        if (onPlaylistUpdated != null) {
            userChannel?.bind("playlist_updated", object : PrivateChannelEventListener {
                override fun onSubscriptionSucceeded(ch: String?) {
                    Log.d(TAG, "✅ Subscribed to $ch for playlist updates")
                }
                override fun onAuthenticationFailure(msg: String?, e: Exception?) {
                    Log.e(TAG, "❌ Auth failure on $channelName playlist: $msg", e)
                }
                override fun onEvent(event: PusherEvent?) {
                    event?.data?.let { data ->
                        Log.d(TAG, "🎧 Playlist updated: $data")
                        onPlaylistUpdated(JSONObject(data))
                    }
                }
            })
        }
    }

    // The settings pusher.host and pusher.port point Pusher at another server over a plain websocket.
    private fun pusherOptions(): PusherOptions {
        // With no pusher.host set, the hosted cluster is used with the library's default TLS
        // settings.
        val host = System.getProperty("pusher.host") ?: return PusherOptions().setCluster(CLUSTER)
        // The port defaults to "80"; a value that is not a whole number makes toInt() throw a
        // NumberFormatException.
        return PusherOptions().setHost(host).setWsPort(System.getProperty("pusher.port", "80").toInt()).setUseTLS(false)
    }

    fun disconnect() {
        // Channels are unsubscribed before their clients disconnect, and the references are nulled
        // so later connect calls do not try to unsubscribe stale channels.
        try {
            pairingChannel?.let { pusher.unsubscribe(it.name) }
            screenChannel?.let { pusher.unsubscribe(it.name) }
            userChannel?.let { userPusher?.unsubscribe(it.name) }
            userPusher?.disconnect()
            pairingChannel = null
            screenChannel = null
            userChannel = null
            userPusher = null
            Log.d(TAG, "🛑 All channels unsubscribed")
            pusher.disconnect()
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error disconnecting Pusher", e)
        }
    }

    // 🆕 Subscribe to `screen-{screenId}` for deletion events
    fun connectToScreenChannel(screenId: Int, onScreenDeleted: (() -> Unit)? = null) {
        val channelName = "screen-$screenId"
        Log.d(TAG, "📺 Subscribing to screen channel: $channelName")

        if (screenChannel != null) {
            pusher.unsubscribe(screenChannel!!.name)
        }

        screenChannel = pusher.subscribe(channelName)
        // Unlike the pairing handler, parsing is wrapped in try, so a bad payload is logged
        // instead of thrown, and the callback is then skipped.
        screenChannel?.bind("screen-deleted") { event ->
            Log.d(TAG, "🗑️ Screen deleted event: ${event.data}")
            try {
                val json = JSONObject(event.data)
                val messageStr = json.optString("message", "")
                Log.i(TAG, "Screen ${json.optInt("screen_id")} deleted: $messageStr")
                // The callback gets no arguments; the screen_id and message are only written to
                // the log.
                onScreenDeleted?.invoke()
            } catch (e: Exception) {
                Log.e(TAG, "❌ Error parsing screen-deleted event", e)
            }
        }
    }
}
