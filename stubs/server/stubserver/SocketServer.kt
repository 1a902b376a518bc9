// Stand-in for the app's socket.io servers (the school-run chat, the drivers' position feed and the
// journey tracker), which cannot be had: one socket.io server on this machine (netty-socketio, which
// speaks the protocol of the app's socket.io-client 1.0.0), started and stopped with StubServer.
// Rooms are joined and left by name; chat messages are kept in the stub server's state, beside the
// history that getHistorySr returns, and reach the room's other members; typing flags and driver
// positions go to the room; "arriving" signals are kept and passed on.
package stubserver

import com.obvaria.sbt_integration.BuildConfig
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketConfig
import com.corundumstudio.socketio.SocketIOServer
import com.google.gson.JsonObject
import io.netty.channel.EventLoopGroup
import java.util.concurrent.TimeUnit

class SocketServer(private val stub: StubServer, port: Int = java.net.URL(BuildConfig.SOCKET_CHAT_URL).port) {

    private val server = SocketIOServer(Configuration().apply {
        hostname = "127.0.0.1"
        this.port = port
        socketConfig = SocketConfig().apply { isReuseAddress = true }
    })

    init {
        on("join") { client, data -> client.joinRoom(data["room"].toString()) }
        on("leave") { client, data -> client.leaveRoom(data["room"].toString()) }
        on("createMessage") { client, data ->
            val message = synchronized(stub) {
                stub.addMessage(int(data["idRoomUser"]), data["from"].toString(), data["text"].toString(), int(data["type"]), int(data["idFile"]), data["nameFile"]?.toString() ?: "")
            }
            message?.let { server.getRoomOperations(it["idRoom"].asString).sendEvent("newMessage", client, map(it)) }
        }
        on("isTyping") { client, data -> server.getRoomOperations(data["room"].toString()).sendEvent("isTyping", client, data) }
        // a driver's position goes to the room of that driver, which the trackers join
        on("position") { client, data -> server.getRoomOperations(data["idDriver"].toString()).sendEvent("position", client, data) }
        on("arriving") { client, data ->
            synchronized(stub) {
                stub.table("srtArriving").add(JsonObject().apply { addProperty("idStudent", int(data["idStudent"])); addProperty("created", srtNow()) })
            }
            server.broadcastOperations.sendEvent("arriving", client, data)
        }
    }

    private fun on(event: String, handler: (com.corundumstudio.socketio.SocketIOClient, Map<*, *>) -> Unit) =
        server.addEventListener(event, Map::class.java) { client, data, _ -> handler(client, data) }

    private fun int(value: Any?): Int = (value as? Number)?.toInt() ?: value.toString().toInt()

    /** A stored row as the plain map that the socket library writes as JSON. */
    private fun map(json: JsonObject): Map<String, Any> = json.entrySet().associate { (key, value) ->
        val p = value.asJsonPrimitive
        key to (if (p.isNumber) p.asNumber else if (p.isBoolean) p.asBoolean else p.asString)
    }

    companion object {
        private val running = mutableMapOf<StubServer, SocketServer>()

        fun start(stub: StubServer) = synchronized(running) { running[stub] = SocketServer(stub).also { it.server.start() } }

        fun stop(stub: StubServer) = synchronized(running) { running.remove(stub)?.stop() }
    }

    /**
     * SocketIOServer.stop() first lets each of its two thread pools stay idle for 2 s, which every
     * test would wait for: they are shut down at once, then stop() finds them done.
     */
    private fun stop() {
        listOf("bossGroup", "workerGroup").forEach { name ->
            val group = SocketIOServer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(server) as EventLoopGroup
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS)
        }
        server.stop()
    }
}
