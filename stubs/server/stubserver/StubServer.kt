// Stand-in for the app's REST backend, which cannot be had: a small HTTP server on this machine that
// answers the endpoints of utils/Api.kt that the app calls. Its state lives in memory, seeded from
// the JSON files of stubs/server/data; what a request saves, the next read returns.
package stubserver

import com.obvaria.sbt_integration.BuildConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.StandardOpenOption
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID

/** One request: its path parameters, form or multipart fields, uploaded files and their names, and the session's user. */
class Req(
    val path: Map<String, String>,
    val fields: Map<String, List<String>>,
    val files: Map<String, ByteArray>,
    val fileNames: Map<String, String>,
    val user: JsonObject?
) {
    fun str(name: String): String = fields[name]?.firstOrNull() ?: path[name] ?: throw Reply(400)
    fun int(name: String): Int = str(name).toIntOrNull() ?: str(name).toDouble().toInt()
    fun double(name: String): Double = str(name).toDouble()
    fun opt(name: String): String? = fields[name]?.firstOrNull() ?: path[name]

    /** The logged-in user; a request without a valid session is refused with 401. */
    val me: JsonObject get() = user ?: throw Reply(401)
    val myId: Int get() = me["idUserapp"].asInt

    /** Fields named like `prefix[i][key]`, grouped by i in order: `bookings[0][idStop]` and so on. */
    fun indexed(prefix: String): List<Map<String, String>> {
        val rows = sortedMapOf<Int, MutableMap<String, String>>()
        val pattern = Regex("^" + Regex.escape(prefix) + "\\[(\\d+)](?:\\[([^\\]]+)])?$")
        fields.forEach { (name, values) ->
            pattern.find(name)?.let { m ->
                rows.getOrPut(m.groupValues[1].toInt()) { mutableMapOf() }[m.groupValues[2]] = values.first()
            }
        }
        return rows.values.toList()
    }
}

/** Ends a request with this HTTP status and body. */
class Reply(val code: Int, val body: String = "") : RuntimeException(null, null, false, false)

class StubServer(private val port: Int = java.net.URL(BuildConfig.API_URL).port, private val dataDir: File = File("stubs/server/data")) {

    val gson: Gson = GsonBuilder().serializeNulls().create()

    /** The whole state: the top-level keys of every data file, merged. */
    lateinit var db: JsonObject
        private set

    /** Session tokens, to the idUserapp that each one belongs to. */
    private val sessions = mutableMapOf<String, Int>()
    private val routes = mutableListOf<Route>()
    private var http: HttpServer? = null
    private var portLock: FileLock? = null

    private class Route(val method: String, val segments: List<String>, val public: Boolean, val handler: (Req) -> Any?)

    init {
        reset()
        accountRoutes()
        homeRoutes()
        busRoutes()
        bookingRoutes()
        schoolBookingRoutes()
        attendanceRoutes()
        performanceRoutes()
        notesRoutes()
        newsRoutes()
        healthRoutes()
        surveyRoutes()
        schoolRunRoutes()
        lateRoutes()
        // what the app uploaded, then the seed pictures (stubs/server/data/pictures), at the addresses that the data names
        listOf("files", "media", "uploads").forEach { dir ->
            route("GET", "$dir/{name}", public = true) { req ->
                val name = req.str("name")
                table("uploads").firstOrNull { it.asJsonObject["name"].asString == name }?.let { Base64.getDecoder().decode(it.asJsonObject["data"].asString) }
                    ?: File(dataDir, "pictures/$name").takeIf { it.isFile }?.readBytes() ?: throw Reply(404)
            }
        }
    }

    /**
     * Back to the seed data, with no sessions. Lists under the same key in several files are joined;
     * {API_URL} in the data stands for this server's address.
     */
    fun reset() {
        db = JsonObject()
        dataDir.listFiles { f -> f.name.endsWith(".json") }!!.sortedBy { it.name }.forEach { file ->
            JsonParser().parse(file.readText().replace("{API_URL}", BuildConfig.API_URL)).asJsonObject.entrySet().forEach { (k, v) ->
                val old = db[k]
                if (old is JsonArray && v is JsonArray) old.addAll(v) else db.add(k, v)
            }
        }
        synchronized(sessions) { sessions.clear() }
    }

    /**
     * Registers a handler; a later one for the same path takes its place. Path segments in braces
     * are parameters. A handler returns what the reply's JSON body holds (Unit for an empty object),
     * or throws [Reply] for another status.
     */
    fun route(method: String, path: String, public: Boolean = false, handler: (Req) -> Any?) {
        routes.add(0, Route(method, path.split("/"), public, handler))
    }

    fun get(path: String, handler: (Req) -> Any?) = route("GET", path, handler = handler)
    fun post(path: String, handler: (Req) -> Any?) = route("POST", path, handler = handler)

    /** A collection of the state, made on first use. */
    fun table(name: String): JsonArray = db.getAsJsonArray(name) ?: JsonArray().also { db.add(name, it) }

    fun users(): List<JsonObject> = table("users").map { it.asJsonObject }

    fun user(id: Int): JsonObject = users().first { it["idUserapp"].asInt == id }

    /** Starts a session for the user and returns its token. */
    fun openSession(user: JsonObject): String {
        val token = UUID.randomUUID().toString()
        synchronized(sessions) { sessions[token] = user["idUserapp"].asInt }
        return token
    }

    fun closeSession(token: String) = synchronized(sessions) { sessions.remove(token) }

    /** The next free id of a collection's rows, by the given id field. */
    fun nextId(table: String, field: String): Int = (table(table).maxOfOrNull { it.asJsonObject[field]?.asInt ?: 0 } ?: 0) + 1

    fun start(): StubServer {
        // the app's URLs name fixed ports: one stub server at a time on this machine, whichever JVM runs it
        portLock = FileChannel.open(File(System.getProperty("java.io.tmpdir"), "stubserver-$port.lock").toPath(),
            StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
        http = server
        SocketServer.start(this)
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
        SocketServer.stop(this)
        portLock?.channel()?.close()
        portLock = null
    }

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            200 to respond(exchange)
        } catch (reply: Reply) {
            reply.code to reply.body
        } catch (e: Exception) {
            e.printStackTrace()
            500 to (e.message ?: "")
        }
        val bytes = body as? ByteArray ?: body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is ByteArray) fileType(exchange.requestURI.path) else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    /** A served file's type, by its name's extension. */
    private fun fileType(name: String) = when (name.substringAfterLast(".").lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "pdf" -> "application/pdf"
        else -> "application/octet-stream"
    }

    /** The reply's body: JSON text, or the bytes of a file. */
    private fun respond(exchange: HttpExchange): Any {
        val segments = exchange.requestURI.rawPath.trim('/').split("/").map { decode(it) }
        var params: Map<String, String>? = null
        val route = routes.firstOrNull { r ->
            r.method == exchange.requestMethod && r.segments.size == segments.size &&
                r.segments.indices.all { i -> r.segments[i].startsWith("{") || r.segments[i] == segments[i] }
        } ?: throw Reply(404)
        params = route.segments.indices.filter { route.segments[it].startsWith("{") }
            .associate { route.segments[it].trim('{', '}') to segments[it] }
        val fields = mutableMapOf<String, MutableList<String>>()
        val files = mutableMapOf<String, ByteArray>()
        val fileNames = mutableMapOf<String, String>()
        exchange.requestURI.rawQuery?.let { parseForm(it, fields) }
        val body = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        when {
            type.startsWith("application/x-www-form-urlencoded") -> parseForm(String(body), fields)
            type.startsWith("multipart/form-data") -> parseMultipart(body, type.substringAfter("boundary=").trim('"'), fields, files, fileNames)
        }
        val token = exchange.requestHeaders.getFirst("token") ?: ""
        val userId = synchronized(sessions) { sessions[token] }
        val user = userId?.let { user(it) }
        if (!route.public && user == null) throw Reply(401)
        return synchronized(this) {
            when (val result = route.handler(Req(params, fields, files, fileNames, user))) {
                is Unit, null -> "{}"
                is String, is ByteArray -> result
                is JsonElement -> gson.toJson(result)
                else -> gson.toJson(result)
            }
        }
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun parseForm(form: String, into: MutableMap<String, MutableList<String>>) {
        form.split("&").filter { it.isNotEmpty() }.forEach {
            into.getOrPut(decode(it.substringBefore("="))) { mutableListOf() } += decode(it.substringAfter("=", ""))
        }
    }

    /** multipart/form-data: parts with a filename are files, kept with that name, the others are fields. */
    private fun parseMultipart(body: ByteArray, boundary: String, fields: MutableMap<String, MutableList<String>>, files: MutableMap<String, ByteArray>, names: MutableMap<String, String>) {
        val text = String(body, Charsets.ISO_8859_1)
        text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.forEach { part ->
            val head = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
            val value = String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            when {
                head.contains("filename=") -> {
                    files[name] = content.toByteArray(Charsets.ISO_8859_1)
                    names[name] = String(Regex("filename=\"([^\"]*)\"").find(head)!!.groupValues[1].toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
                }
                // a part that Retrofit converted to JSON: a string comes quoted
                head.contains("application/json") && value.startsWith("\"") -> fields.getOrPut(name) { mutableListOf() } += JsonParser().parse(value).asString
                else -> fields.getOrPut(name) { mutableListOf() } += value
            }
        }
    }

    companion object {
        /** Starts the server on its default port, with the seed data, until the JVM ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            StubServer().start()
            println("stub server on ${BuildConfig.API_URL}")
        }
    }
}
