// Stub backend (see StubServer.kt): the school run (area M). Parents share the drive to school: each
// one's drive settings (srtSettings), the children (srtChildren) that travel in a driver's car
// (srtJourneys), the requests that ask a driver to take a child (srtRequests), the drivers' runs with
// the stops of each (srtRuns), and the chat rooms (srtRooms, srtRoomUsers, srtMessages, srtFiles),
// whose live side is SocketServer.kt.
package stubserver

import com.obvaria.sbt_integration.BuildConfig
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Where the app fetches uploaded chat files: the REST server's own address. */
val SRT_FILES_BASE = BuildConfig.API_URL

private const val PAGE_USERS = 10
private const val PAGE_MESSAGES = 20

fun srtNow(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

private fun JsonObject.int(key: String) = this[key].asInt
private fun JsonObject.str(key: String) = this[key].asString
private fun JsonArray.objects() = map { it.asJsonObject }
private fun strings(values: List<String>) = JsonArray().apply { values.forEach { add(it) } }
private fun words(csv: String) = csv.split(",").map { it.trim() }.filter { it.isNotEmpty() }

/** The direction of a request: the chat sends "inbound"/"outbound", the search of drivers the label of its choice. */
private fun direction(sent: String) = when (sent.lowercase()) {
    "inbound", "to school" -> "inbound"
    "outbound", "from school" -> "outbound"
    else -> throw Reply(400)
}

fun StubServer.srtName(idUser: Int): String = users().firstOrNull { it.int("idUserapp") == idUser }
    ?.let { "${it.str("name")} ${it["surname1"]?.asString ?: ""}".trim() } ?: ""

private fun StubServer.children() = table("srtChildren").objects()

/** A passenger is a child, or the user who asked for a seat for themselves. */
private fun StubServer.passengerName(id: Int) = children().firstOrNull { it.int("id") == id }?.str("name") ?: srtName(id)

/** Whether a journey runs today: within its dates and on today's weekday. */
private fun JsonObject.runsToday(): Boolean {
    val today = LocalDate.now().toString()
    val end = str("dateEnd")
    return str("dateStart") <= today && (end.isEmpty() || end == "0000-00-00" || end >= today) &&
        this["weekdays"].asJsonArray.any { it.asString == LocalDate.now().dayOfWeek.name.lowercase() }
}

private fun StubServer.todaysJourneys(idDriver: Int) =
    table("srtJourneys").objects().filter { it.int("idDriver") == idDriver && it.runsToday() }

private fun StubServer.passengerJson(journey: JsonObject) = JsonObject().apply {
    addProperty("idPassenger", journey.int("idPassenger"))
    addProperty("name", passengerName(journey.int("idPassenger")))
    addProperty("dateEnd", journey.str("dateEnd").ifEmpty { "0000-00-00" })
    addProperty("status", journey.str("status"))
    add("parents", JsonArray().apply {
        add(JsonObject().apply { addProperty("idParent", journey.int("idParent")); addProperty("parentName", srtName(journey.int("idParent"))) })
    })
    addProperty("created", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
    addProperty("isUploading", false)
}

/** The driver's run that is started and not finished, if any. */
private fun StubServer.activeRun(idDriver: Int) =
    table("srtRuns").objects().firstOrNull { it.int("idDriver") == idDriver && it.str("ended").isEmpty() }

private fun JsonObject.addStop(idStop: Int, name: String, latitude: Double, longitude: Double) =
    this["stops"].asJsonArray.add(JsonObject().apply {
        addProperty("idStop", idStop); addProperty("name", name)
        addProperty("latitude", latitude); addProperty("longitude", longitude); addProperty("date", srtNow())
    })

/** What a user has not set yet: the settings screen starts from this. */
private fun blankSetting() = JsonObject().apply {
    add("transportType", JsonArray()); addProperty("postalCode", ""); addProperty("isTracking", false)
    addProperty("dateStart", ""); addProperty("dateEnd", ""); add("weekdays", JsonArray())
    add("car", JsonObject().apply {
        addProperty("make", ""); addProperty("model", ""); addProperty("plate", ""); addProperty("year", "-1")
        addProperty("fuelType", ""); addProperty("capacity", 0)
    })
    addProperty("isShare", false); addProperty("latitude", 0.0); addProperty("longitude", 0.0)
}

private fun StubServer.settingRow(idUser: Int) = table("srtSettings").objects().firstOrNull { it.int("idUserapp") == idUser }

/** Great-circle distance in miles, or 0 when either side has no coordinates. */
private fun StubServer.miles(a: Int, b: Int): Double {
    val p = settingRow(a)?.getAsJsonObject("setting") ?: return 0.0
    val q = settingRow(b)?.getAsJsonObject("setting") ?: return 0.0
    val (lat1, lon1, lat2, lon2) = listOf(p["latitude"], p["longitude"], q["latitude"], q["longitude"]).map { Math.toRadians(it.asDouble) }
    if (lat1 == 0.0 && lon1 == 0.0 || lat2 == 0.0 && lon2 == 0.0) return 0.0
    val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin((lon2 - lon1) / 2).pow(2)
    return Math.round(2 * 3958.8 * asin(sqrt(h)) * 10) / 10.0
}

// ---- chat rooms

private fun StubServer.memberships() = table("srtRoomUsers").objects()

fun StubServer.membership(idRoomUser: Int) = memberships().firstOrNull { it.int("idRoomUser") == idRoomUser }

private fun StubServer.membership(idRoom: String, idUser: Int) =
    memberships().firstOrNull { it.str("idRoom") == idRoom && it.int("idUser") == idUser }

private fun StubServer.join(idRoom: String, idUser: Int) = membership(idRoom, idUser) ?: JsonObject().apply {
    addProperty("idRoomUser", nextId("srtRoomUsers", "idRoomUser")); addProperty("idRoom", idRoom)
    addProperty("idUser", idUser); addProperty("lastRead", 0)
    table("srtRoomUsers").add(this)
}

private fun StubServer.messages(idRoom: String) = table("srtMessages").objects().filter { it.str("idRoom") == idRoom }

/** Whether the room holds a message from someone else that the user has not read. */
private fun StubServer.unread(idRoom: String, idUser: Int): Boolean {
    val lastRead = membership(idRoom, idUser)?.int("lastRead") ?: return false
    return messages(idRoom).any { it.int("idFrom") != idUser && it.int("idMessage") > lastRead }
}

private fun StubServer.privateRoom(a: Int, b: Int) = table("srtRooms").objects().firstOrNull { room ->
    room.int("isGroup") == 0 && memberships().filter { it.str("idRoom") == room.str("idRoom") }.map { it.int("idUser") }.toSet() == setOf(a, b)
}

private fun StubServer.roomJson(room: JsonObject, me: Int): JsonObject {
    val idRoom = room.str("idRoom")
    val members = memberships().filter { it.str("idRoom") == idRoom }.map { it.int("idUser") }
    val last = messages(idRoom).lastOrNull()
    return JsonObject().apply {
        addProperty("idRoom", idRoom)
        addProperty("name", if (room.int("isGroup") == 1) room.str("name") else srtName(members.first { it != me }))
        addProperty("isGroup", room.int("isGroup")); addProperty("photo", ""); addProperty("color", room.str("color"))
        addProperty("idRoomUser", membership(idRoom, me)!!.int("idRoomUser"))
        addProperty("textLastMessage", last?.str("text") ?: ""); addProperty("fromLastMessage", last?.let { srtName(it.int("idFrom")) } ?: "")
        addProperty("typeLastMessage", last?.int("type") ?: 0)
        add("members", JsonArray().apply {
            members.forEach { id ->
                add(JsonObject().apply {
                    addProperty("idUser", id); addProperty("name", srtName(id)); addProperty("photoProfile", "")
                    addProperty("token", ""); addProperty("keyRooms", "")
                })
            }
        })
    }
}

/**
 * Keeps a message that a member sent through the chat socket, and returns what the room's other
 * members receive as "newMessage" (null for an unknown member): the sender as their app named
 * them, as in their typing flags. A file message keeps the path of the uploaded file, which the
 * app puts after its server address.
 */
fun StubServer.addMessage(idRoomUser: Int, from: String, text: String, type: Int, idFile: Int, nameFile: String): JsonObject? {
    val member = membership(idRoomUser) ?: return null
    val file = table("srtFiles").objects().firstOrNull { it.int("idFile") == idFile }
    val message = JsonObject().apply {
        addProperty("idMessage", nextId("srtMessages", "idMessage")); addProperty("idRoom", member.str("idRoom"))
        addProperty("idFrom", member.int("idUser")); addProperty("text", if (type != 1 && file != null) file.str("path") else text)
        addProperty("type", type); addProperty("idFile", idFile); addProperty("nameFile", nameFile); addProperty("created", srtNow())
    }
    table("srtMessages").add(message)
    member.addProperty("lastRead", message.int("idMessage"))
    return JsonObject().apply {
        addProperty("from", from); addProperty("type", type); addProperty("idRoom", member.str("idRoom"))
        addProperty("text", message.str("text")); addProperty("idFile", idFile); addProperty("dateOfCreation", message.str("created"))
        addProperty("nameFile", nameFile); addProperty("idFrom", member.int("idUser"))
    }
}

fun StubServer.schoolRunRoutes() {
    get("getInfSchoolRun") { req ->
        JsonObject().apply {
            addProperty("requests", table("srtRequests").objects().count { it.int("idTo") == req.myId && it.str("status") == "pending" })
            add("passengers", JsonArray().apply { todaysJourneys(req.myId).forEach { add(passengerJson(it)) } })
            add("driveSetting", settingRow(req.myId)?.get("setting") ?: blankSetting())
            addProperty("isRouteStarted", activeRun(req.myId) != null)
            addProperty("isNewMessage", if (memberships().any { it.int("idUser") == req.myId && unread(it.str("idRoom"), req.myId) }) 1 else 0)
        }
    }

    post("setDriveSetting") { req ->
        val sign = req.files["signImage"]?.let { Base64.getEncoder().encodeToString(it) } ?: settingRow(req.myId)?.str("signImage") ?: ""
        // tracking shares the driver's position, which needs their signed consent
        if (req.int("isTracking") == 1 && sign.isEmpty()) throw Reply(400)
        val row = settingRow(req.myId) ?: JsonObject().apply { addProperty("idUserapp", req.myId); table("srtSettings").add(this) }
        row.addProperty("signImage", sign)
        row.add("setting", JsonObject().apply {
            add("transportType", strings(words(req.str("transportType")))); addProperty("postalCode", req.str("postalCode"))
            addProperty("isTracking", req.int("isTracking") == 1); addProperty("dateStart", req.str("dateStart"))
            addProperty("dateEnd", req.str("dateEnd")); add("weekdays", strings(words(req.str("weekdays"))))
            add("car", JsonObject().apply {
                addProperty("make", req.str("carMake")); addProperty("model", req.str("carModel")); addProperty("plate", req.str("carPlate"))
                addProperty("year", req.str("carYear")); addProperty("fuelType", req.str("carFuelType")); addProperty("capacity", req.int("carCapacity"))
            })
            addProperty("isShare", req.int("isShare") == 1)
            addProperty("latitude", req.double("latitude")); addProperty("longitude", req.double("longitude"))
        })
        Unit
    }

    post("startRoute") { req ->
        if (activeRun(req.myId) != null) throw Reply(410)
        val journeys = todaysJourneys(req.myId)
        if (journeys.isEmpty()) throw Reply(400)
        journeys.forEach { it.addProperty("status", "down") }
        table("srtRuns").add(JsonObject().apply {
            addProperty("idRun", nextId("srtRuns", "idRun")); addProperty("idDriver", req.myId)
            addProperty("started", srtNow()); addProperty("ended", ""); add("stops", JsonArray())
            addStop(-1, "start", req.double("latitude"), req.double("longitude"))
        })
        Unit
    }

    post("changePassangersStatus") { req ->
        val run = activeRun(req.myId) ?: throw Reply(410)
        val status = req.str("status")
        if (status != "up" && status != "down") throw Reply(400)
        val journey = todaysJourneys(req.myId).firstOrNull { it.int("idPassenger") == req.int("idChild") } ?: throw Reply(404)
        journey.addProperty("status", status)
        run.addStop(req.int("idChild"), if (status == "up") "childUp" else "childDown", req.double("latitude"), req.double("longitude"))
        Unit
    }

    post("endRoute") { req ->
        val run = activeRun(req.myId) ?: throw Reply(410)
        run.addStop(0, req.me["school_name"]?.asString ?: "", req.double("latitude"), req.double("longitude"))
        run.addProperty("ended", srtNow())
        Unit
    }

    post("cancelJourney") { req ->
        val journeys = table("srtJourneys")
        val journey = journeys.objects().firstOrNull { it.int("idDriver") == req.myId && it.int("idPassenger") == req.int("idPassenger") }
            ?: throw Reply(404)
        journeys.remove(journey)
        Unit
    }

    get("getRequests") { req ->
        table("srtRequests").objects()
            .filter { (it.int("idFrom") == req.myId || it.int("idTo") == req.myId) && it.str("status") in setOf("pending", "accepted") }
            .map { r ->
                val mine = r.int("idFrom") == req.myId
                JsonObject().apply {
                    addProperty("idRequest", r.int("idRequest")); addProperty("status", r.str("status"))
                    addProperty("dateStart", r.str("dateStart")); addProperty("dateEnd", r.str("dateEnd").ifEmpty { "0000-00-00" })
                    add("weekdays", r["weekdays"]); addProperty("typeTravel", r.str("typeTravel"))
                    addProperty("parentName", srtName(if (mine) r.int("idTo") else r.int("idFrom")))
                    addProperty("studentName", passengerName(r.int("idPassenger")))
                    addProperty("nameStop", table("srtStops").objects().firstOrNull { it.int("id") == r.int("idStop") }?.str("name") ?: "")
                    addProperty("isMine", mine); addProperty("created", r.str("created"))
                }
            }
    }

    post("changeRequestStatus") { req ->
        val request = table("srtRequests").objects().firstOrNull { it.int("idRequest") == req.int("idRequest") } ?: throw Reply(404)
        val status = req.str("status")
        // the asked driver answers a request; the one who sent it may cancel it
        val by = if (status == "cancelled") request.int("idFrom") else request.int("idTo")
        if (status !in setOf("accepted", "rejected", "cancelled")) throw Reply(400)
        if (by != req.myId) throw Reply(403)
        if (request.str("status") != "pending") throw Reply(410)
        request.addProperty("status", status)
        if (status == "accepted") table("srtJourneys").add(JsonObject().apply {
            addProperty("idPassenger", request.int("idPassenger")); addProperty("idDriver", request.int("idTo"))
            addProperty("idParent", request.int("idFrom"))
            listOf("dateStart", "dateEnd", "typeTravel").forEach { addProperty(it, request.str(it)) }
            add("weekdays", request["weekdays"]); addProperty("idStop", request.int("idStop")); addProperty("status", "down")
        })
        Unit
    }

    get("getSingleData") { req ->
        fun idNames(rows: List<JsonObject>, id: String) = JsonArray().apply {
            rows.forEach { r -> add(JsonObject().apply { addProperty("id", r.int(id)); addProperty("name", r.str("name")) }) }
        }
        JsonObject().apply {
            add("classes", idNames(table("srtClasses").objects(), "id"))
            add("children", idNames(children().filter { it.int("idParent") == req.myId }, "id"))
            add("stops", idNames(table("srtStops").objects(), "id"))
            add("subSchoolRun", idNames(table("srtSchools").objects(), "idSchool"))
        }
    }

    post("getListUsers") { req ->
        val name = req.str("name").lowercase()
        val idClass = req.int("class")
        val distance = req.int("distance")
        val age = req.int("ageChild")
        val idSchool = req.int("idSubSchool")
        table("srtSettings").objects().map { it.int("idUserapp") }.filter { it != req.myId }
            .filter { id ->
                val kids = children().filter { it.int("idParent") == id }
                srtName(id).lowercase().contains(name) &&
                    (idClass == 0 || kids.any { it.int("idClass") == idClass }) &&
                    (age == 0 || kids.any { it.int("age") == age }) &&
                    (idSchool == 0 || kids.any { it.int("idSchool") == idSchool }) &&
                    (distance == 0 || miles(req.myId, id).let { it != 0.0 && it <= distance })
            }
            .sortedBy { srtName(it) }
            .drop(req.int("page") * PAGE_USERS).take(PAGE_USERS)
            .map { id ->
                val school = children().firstOrNull { it.int("idParent") == id }?.int("idSchool")
                JsonObject().apply {
                    addProperty("idUser", id); addProperty("name", srtName(id)); addProperty("distance", miles(req.myId, id))
                    addProperty("isNewMessage", if (privateRoom(req.myId, id)?.let { unread(it.str("idRoom"), req.myId) } == true) 1 else 0)
                    addProperty("school", table("srtSchools").objects().firstOrNull { it.int("idSchool") == school }?.str("name")
                        ?: user(id)["school_name"]?.asString ?: "")
                }
            }
    }

    post("sendRequest") { req ->
        val idPassenger = req.int("idPassenger")
        val idDriver = req.int("idUserDriver")
        if (words(req.str("weekdays")).isEmpty() || idDriver == req.myId || users().none { it.int("idUserapp") == idDriver }) throw Reply(400)
        // a parent asks for one of their children; anyone else for themselves
        val ownPassenger = if (req.me.str("permission") == "user") children().any { it.int("id") == idPassenger && it.int("idParent") == req.myId }
        else idPassenger == req.myId
        if (!ownPassenger) throw Reply(400)
        table("srtRequests").add(JsonObject().apply {
            addProperty("idRequest", nextId("srtRequests", "idRequest")); addProperty("idFrom", req.myId); addProperty("idTo", idDriver)
            addProperty("idPassenger", idPassenger); addProperty("status", "pending")
            addProperty("dateStart", req.str("dateStart")); addProperty("dateEnd", req.str("dateEnd"))
            add("weekdays", strings(words(req.str("weekdays")))); addProperty("typeTravel", direction(req.str("typeTravel")))
            addProperty("idStop", req.int("idStop")); addProperty("created", srtNow())
        })
        Unit
    }

    post("createChat") { req ->
        val other = req.int("idOtherUser")
        val room = if (other == -1) {
            // the school's group chat
            table("srtRooms").objects().first { it.int("isGroup") == 1 }
        } else {
            if (other == req.myId || users().none { it.int("idUserapp") == other }) throw Reply(400)
            privateRoom(req.myId, other) ?: JsonObject().apply {
                addProperty("idRoom", nextId("srtRooms", "idRoom").toString()); addProperty("name", "")
                addProperty("isGroup", 0); addProperty("color", "#1565C0")
                table("srtRooms").add(this)
                join(str("idRoom"), other)
            }
        }
        join(room.str("idRoom"), req.myId)
        roomJson(room, req.myId)
    }

    post("getHistorySr") { req ->
        val idRoom = req.str("idRoom")
        val member = membership(idRoom, req.myId) ?: throw Reply(403)
        val all = messages(idRoom).reversed()
        all.firstOrNull()?.let { if (it.int("idMessage") > member.int("lastRead")) member.addProperty("lastRead", it.int("idMessage")) }
        all.drop(req.int("page") * PAGE_MESSAGES).take(PAGE_MESSAGES).map { m ->
            JsonObject().apply {
                // the app shows a message with no sender as the user's own
                addProperty("from", if (m.int("idFrom") == req.myId) "" else srtName(m.int("idFrom")))
                addProperty("text", if (m.int("type") == 2 || m.int("type") == 3) SRT_FILES_BASE + m.str("text") else m.str("text"))
                addProperty("type", m.int("type")); addProperty("idFile", m.int("idFile")); addProperty("created", m.str("created"))
                addProperty("nameFile", m.str("nameFile")); addProperty("idUserapp", m.int("idFrom"))
            }
        }
    }

    // the file is served by the name of its id; the name that it was sent with is what the chat shows
    post("createFileSr") { req ->
        val id = nextId("srtFiles", "idFile")
        val name = req.fileNames["file"] ?: throw Reply(400)
        val url = satUpload(req, "file", "chat_$id.${name.substringAfterLast(".", "bin")}") ?: throw Reply(400)
        table("srtFiles").add(JsonObject().apply {
            addProperty("idFile", id); addProperty("name", name); addProperty("path", url.removePrefix(SRT_FILES_BASE)); addProperty("idUser", req.myId)
        })
        JsonObject().apply { addProperty("idFile", id); addProperty("name", name); addProperty("url", url) }
    }

    get("getInfTracking") { req ->
        // a parent follows the drivers of their children; anyone else the drivers that take them
        val mine = if (req.me.str("permission") == "user") children().filter { it.int("idParent") == req.myId }.map { it.int("id") }
        else listOf(req.myId)
        val journeys = table("srtJourneys").objects().filter { it.int("idPassenger") in mine && it.runsToday() }
        val drivers = journeys.map { it.int("idDriver") }.distinct()
        JsonObject().apply {
            add("drivers", JsonArray().apply {
                drivers.forEach { id ->
                    add(JsonObject().apply {
                        addProperty("idDriver", id); addProperty("nameDriver", srtName(id))
                        add("passengers", JsonArray().apply { todaysJourneys(id).forEach { add(passengerJson(it)) } })
                        addProperty("startTimeRoute", activeRun(id)?.str("started") ?: "")
                    })
                }
            })
            add("childs", JsonArray().apply {
                if (req.me.str("permission") == "user") journeys.forEach { j ->
                    add(JsonObject().apply {
                        addProperty("idChild", j.int("idPassenger")); addProperty("name", passengerName(j.int("idPassenger")))
                        addProperty("status", j.str("status"))
                    })
                }
            })
            add("lastsStops", JsonArray().apply {
                drivers.mapNotNull { id -> table("srtRuns").objects().filter { it.int("idDriver") == id }.maxByOrNull { it.int("idRun") } }
                    .forEach { addAll(it["stops"].asJsonArray) }
            })
        }
    }

    get("getStudentsAndSchoolsSRT") { req ->
        JsonObject().apply {
            add("studentSchoolSRT", JsonArray().apply {
                children().filter { it.int("idParent") == req.myId }.forEach { c ->
                    add(JsonObject().apply { addProperty("idStudent", c.int("id")); addProperty("name", c.str("name")); addProperty("idSchool", c.int("idSchool")) })
                }
            })
            add("schoolsSRT", table("srtSchools"))
        }
    }

    post("setSchoolSRT") { req ->
        val child = children().firstOrNull { it.int("id") == req.int("idStudent") && it.int("idParent") == req.myId } ?: throw Reply(404)
        if (table("srtSchools").objects().none { it.int("idSchool") == req.int("idSchool") }) throw Reply(404)
        child.addProperty("idSchool", req.int("idSchool"))
        Unit
    }
}
