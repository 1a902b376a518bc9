// Stub backend (see StubServer.kt): school-bus tracking, assignments, absences, route changes and alerts (area C).
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.LocalTime

// Tables of data/bus.json: busStudents (a parent's children, or the student's own row),
// busRoutes (with their stops), buses, busAssignments (a child on a route: the "bookings"),
// busAbsences (days without the bus), busDropoffs, busAlertPoints (per user and route),
// busFreePoints, and busCalendar (the next term's start and the deadline for pass changes).
// Other rows that the app sends are kept in busChangeRequests and busArrivingLate.

private val PASSES = listOf("Full Season Ticket", "AM Only Season Ticket", "PM Only Season Ticket", "BAYG")
private val WEEKDAYS = listOf("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")

private fun JsonObject.i(key: String) = this[key].asInt
private fun JsonObject.s(key: String) = this[key].asString
private fun JsonArray.rows(): List<JsonObject> = map { it.asJsonObject }

/** The children that the session's user follows: a student follows itself, a parent its children. */
private fun StubServer.myStudents(req: Req): List<JsonObject> = table("busStudents").rows().filter {
    if (req.me["permission"].asString == "student") it["idUserapp"]?.asInt == req.myId else it["idParent"]?.asInt == req.myId
}

/** One of the user's children; another child, or an unknown one, is refused. */
private fun StubServer.myStudent(req: Req, idStudent: Int): JsonObject =
    myStudents(req).firstOrNull { it.i("idStudent") == idStudent } ?: throw Reply(403)

private fun StubServer.busRoute(idRoute: Int): JsonObject? = table("busRoutes").rows().firstOrNull { it.i("idRoute") == idRoute }

/** Assignments that run today: started, and with no end or an end not yet passed. */
private fun StubServer.currentAssignments(idStudent: Int): List<JsonObject> {
    val today = LocalDate.now().toString()
    return table("busAssignments").rows().filter {
        it.i("idStudent") == idStudent && it.s("dateStart") <= today && (it.s("dateEnd").isEmpty() || it.s("dateEnd") >= today)
    }
}

private fun StubServer.busOn(idRoute: Int): JsonObject? = table("buses").rows().firstOrNull { it.i("idRoute") == idRoute }

private fun stopName(route: JsonObject?, idStop: Int): String =
    route?.getAsJsonArray("stops")?.rows()?.firstOrNull { it.i("idStop") == idStop }?.s("name") ?: ""

/** model Route / RouteChange: inbound routes go to school, outbound ones come home. */
private fun routeChange(routes: List<JsonObject>): Map<String, Any> {
    fun routeOf(r: JsonObject) = mapOf(
        "name" to r.s("name"), "type" to r.s("type"), "idRoute" to r.i("idRoute"), "color" to r.s("color"),
        "stops" to r["stops"], "choosenRoute" to false
    )
    return mapOf(
        "inbound" to routes.filter { it.s("type") == "Inbound" }.map(::routeOf),
        "outbound" to routes.filter { it.s("type") == "Outbound" }.map(::routeOf)
    )
}

/**
 * A pass change for next term: refused with 410 when no next term is in the calendar, 411 once
 * the deadline day has passed, 412 on the deadline day after its closing time.
 */
private fun StubServer.setNextPass(req: Req, idStudent: Int, typePass: String) {
    val student = myStudent(req, idStudent)
    if (typePass !in PASSES) throw Reply(400)
    val calendar = db.getAsJsonObject("busCalendar")
    if (calendar["nextTermStart"]?.asString.isNullOrEmpty()) throw Reply(410)
    val deadline = LocalDate.parse(calendar.s("changeDeadline"))
    if (LocalDate.now().isAfter(deadline)) throw Reply(411)
    if (LocalDate.now() == deadline && LocalTime.now().isAfter(LocalTime.parse(calendar.s("changeDeadlineTime")))) throw Reply(412)
    student.addProperty("nextTravelType", typePass)
}

/** The weekdays, Monday first, that a date range covers. */
private fun weekdaysOf(start: LocalDate, end: LocalDate): String =
    generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }.take(7)
        .map { it.dayOfWeek.value - 1 }.sorted().joinToString(",") { WEEKDAYS[it] }

fun StubServer.busRoutes() {
    // ---- tracker map
    get("getChildrenSbt") { req ->
        val students = myStudents(req)
        val ids = students.map { it.i("idStudent") }
        // A parent or student sees the buses of its children's routes with its children on them;
        // staff see every bus with every child that it carries; other users see no bus.
        val staff = req.me["permission"].asString in listOf("teacher", "admin")
        val onRoute = { idRoute: Int ->
            table("busStudents").rows().filter { s -> currentAssignments(s.i("idStudent")).any { it.i("idRoute") == idRoute } }
                .filter { staff || it.i("idStudent") in ids }
        }
        val buses = table("buses").rows().filter { staff || onRoute(it.i("idRoute")).isNotEmpty() }.map { bus ->
            val route = busRoute(bus.i("idRoute"))!!
            mapOf(
                "idBus" to bus.i("idBus"), "movement" to bus["movement"].asBoolean, "latitude" to bus["latitude"].asDouble,
                "longitude" to bus["longitude"].asDouble, "stopLastVerified" to bus.i("stopLastVerified"), "name" to bus.s("name"),
                "students" to onRoute(route.i("idRoute")).map { s ->
                    val a = currentAssignments(s.i("idStudent")).first { it.i("idRoute") == route.i("idRoute") }
                    mapOf("idStudent" to s.i("idStudent"), "idstopup" to a.i("idStopUp"), "idstopdown" to a.i("idStopDown"),
                        "status" to s.s("status"), "name" to s.s("name"), "surname1" to s.s("surname1"))
                },
                "route" to mapOf("name" to route.s("name"), "type" to route.s("type"), "idroute" to route.i("idRoute"),
                    "color" to route.s("color"), "supervisor" to route.s("supervisor"), "stops" to route["stops"]),
                "capacity" to bus.i("capacity"), "speed" to bus["speed"].asDouble
            )
        }
        mapOf(
            "students" to students.map {
                mapOf("name" to it.s("name"), "surnames" to it.s("surname1"), "idStudent" to it.i("idStudent"), "status" to it.s("status"),
                    "favourite" to it["favourite"].asBoolean, "year" to it.i("year"), "house" to it.s("house"))
            },
            "buses" to buses,
            "logFreePoint" to table("busFreePoints").rows().filter { it.i("idStudent") in ids }.map { p ->
                val s = students.first { it.i("idStudent") == p.i("idStudent") }
                mapOf("studentName" to s.s("name"), "studentSurname" to s.s("surname1"), "latitude" to p["latitude"].asDouble,
                    "longitude" to p["longitude"].asDouble, "routeName" to (busRoute(p.i("idRoute"))?.s("name") ?: ""),
                    "date" to p.s("date"), "status" to p.s("status"))
            }
        )
    }

    // ---- children, assignments and passes
    get("getStudentsSimpleData") { req ->
        myStudents(req).map {
            mapOf("idStudent" to it.i("idStudent"), "name" to it.s("name") + " " + it.s("surname1"),
                "currentTravelType" to it.s("currentTravelType"), "year" to it.i("year").toString(),
                "nextTravelType" to it.s("nextTravelType"), "house" to it.s("house"))
        }
    }
    get("getBookings") { req ->
        val students = myStudents(req).associateBy { it.i("idStudent") }
        table("busAssignments").rows().filter { it.i("idStudent") in students }.map { a ->
            val s = students.getValue(a.i("idStudent"))
            val route = busRoute(a.i("idRoute"))
            mapOf("name" to s.s("name") + " " + s.s("surname1"), "route" to (route?.s("name") ?: ""),
                "dateStart" to a.s("dateStart"), "dateEnd" to a.s("dateEnd"), "weekdays" to a["weekdays"],
                "stopUp" to stopName(route, a.i("idStopUp")), "stopDown" to stopName(route, a.i("idStopDown")),
                "typePass" to s.s("currentTravelType"), "idException" to a.i("idException"),
                "idStudent" to s.i("idStudent"), "cost" to a["cost"].asDouble)
        }
    }
    post("deleteBooking") { req ->
        val ids = myStudents(req).map { it.i("idStudent") }
        val id = req.int("idException")
        if (!table("busAssignments").removeAll { it.asJsonObject.i("idException") == id && it.asJsonObject.i("idStudent") in ids }) throw Reply(404)
    }
    post("sendTypePassNextTermBsg") { req -> setNextPass(req, req.int("idStudent"), req.str("typePass")) }
    post("changeTypePassBSG") { req -> setNextPass(req, req.int("idStudent"), req.str("newTypePass")) }

    // ---- absences
    post("noBusAttendance") { req ->
        val student = myStudent(req, req.int("idStudent"))
        val start = LocalDate.parse(req.str("startDate"))
        val end = LocalDate.parse(req.str("endDate"))
        if (end.isBefore(start) || (req.int("inbound") == 0 && req.int("outbound") == 0) || req.str("message").isBlank()) throw Reply(400)
        table("busAbsences").add(JsonObject().apply {
            addProperty("idException", nextId("busAbsences", "idException"))
            addProperty("idStudent", student.i("idStudent"))
            addProperty("dateStart", start.toString())
            addProperty("dateEnd", end.toString())
            addProperty("inbound", req.int("inbound"))
            addProperty("outbound", req.int("outbound"))
            addProperty("message", req.str("message"))
            addProperty("exitTime", req.opt("exitTime") ?: "")
        })
    }
    get("getStudentAbsent") { req ->
        myStudents(req).map { s ->
            mapOf("idStudent" to s.i("idStudent"), "name" to s.s("name") + " " + s.s("surname1"),
                "absents" to table("busAbsences").rows().filter { it.i("idStudent") == s.i("idStudent") }.sortedBy { it.s("dateStart") }.map {
                    mapOf("idException" to it.i("idException"), "dateStart" to it.s("dateStart"), "dateEnd" to it.s("dateEnd"),
                        "weekdays" to weekdaysOf(LocalDate.parse(it.s("dateStart")), LocalDate.parse(it.s("dateEnd"))))
                })
        }
    }
    // Removes an absence, or the days from dateStart to dateEnd of it (the rest stays, split in two
    // when the days lie inside). Days already begun can't be given back to the bus: 410.
    post("partiallyCancelAbsent") { req ->
        val ids = myStudents(req).map { it.i("idStudent") }
        val absences = table("busAbsences")
        val absence = absences.rows().firstOrNull { it.i("idException") == req.int("idException") && it.i("idStudent") in ids } ?: throw Reply(404)
        val first = LocalDate.parse(absence.s("dateStart"))
        val last = LocalDate.parse(absence.s("dateEnd"))
        val (from, to) = if (req.int("removeComplete") == 1) first to last
            else LocalDate.parse(req.str("dateStart")) to LocalDate.parse(req.str("dateEnd"))
        if (to.isBefore(from) || from.isBefore(first) || to.isAfter(last)) throw Reply(400)
        if (!from.isAfter(LocalDate.now())) throw Reply(410)
        when {
            from == first && to == last -> absences.remove(absence as JsonElement)
            from == first -> absence.addProperty("dateStart", to.plusDays(1).toString())
            to == last -> absence.addProperty("dateEnd", from.minusDays(1).toString())
            else -> {
                absences.add(absence.deepCopy().apply {
                    addProperty("idException", nextId("busAbsences", "idException"))
                    addProperty("dateStart", to.plusDays(1).toString())
                })
                absence.addProperty("dateEnd", from.minusDays(1).toString())
            }
        }
        Unit
    }

    // ---- route and stop changes
    get("getRoutes") { _ -> routeChange(table("busRoutes").rows()) }
    post("getRoutesAssignedStudent") { req ->
        val student = myStudent(req, req.int("idStudent"))
        routeChange(currentAssignments(student.i("idStudent")).mapNotNull { busRoute(it.i("idRoute")) })
    }
    post("newChangeRoutePetition") { req ->
        val student = myStudent(req, req.int("idStudent"))
        val newRoute = busRoute(req.int("idNewRoute")) ?: throw Reply(400)
        val stops = newRoute.getAsJsonArray("stops").rows().map { it.i("idStop") } + -1
        val days = req.str("weekDays").split(",")
        if (req.int("idStopUp") !in stops || req.int("idStopDown") !in stops || days.any { it !in WEEKDAYS } || req.str("reason").isBlank()) throw Reply(400)
        table("busChangeRequests").add(JsonObject().apply {
            addProperty("idChange", nextId("busChangeRequests", "idChange"))
            addProperty("idStudent", student.i("idStudent"))
            listOf("dateStart", "dateEnd", "weekDays", "reason").forEach { addProperty(it, req.str(it)) }
            listOf("idNewRoute", "idOldRoute", "idStopUp", "idStopDown", "exception").forEach { addProperty(it, req.int(it)) }
        })
    }

    // ---- arriving late and drop-offs
    // The routes on which the child can still be awaited: its routes of today whose bus is running.
    val activeRoutes = { idStudent: Int ->
        currentAssignments(idStudent).mapNotNull { a -> busOn(a.i("idRoute"))?.takeIf { it["movement"].asBoolean }?.let { a to it } }
    }
    post("getArrivinglate") { req ->
        activeRoutes(myStudent(req, req.int("idStudent")).i("idStudent")).map { (a, bus) ->
            mapOf("route" to busRoute(a.i("idRoute"))!!.s("name"), "idRoute" to a.i("idRoute"), "idBus" to bus.i("idBus"))
        }
    }
    // 410: the route isn't running for this child; 411: already reported today.
    post("sendArrivinglate") { req ->
        val idStudent = myStudent(req, req.int("idStudent")).i("idStudent")
        val idRoute = req.int("idRoute")
        if (activeRoutes(idStudent).none { it.first.i("idRoute") == idRoute }) throw Reply(410)
        val today = LocalDate.now().toString()
        val reports = table("busArrivingLate")
        if (reports.rows().any { it.i("idStudent") == idStudent && it.i("idRoute") == idRoute && it.s("date") == today }) throw Reply(411)
        reports.add(JsonObject().apply {
            addProperty("idStudent", idStudent)
            addProperty("idRoute", idRoute)
            addProperty("date", today)
        })
    }
    post("getDropoff") { req ->
        val idStudent = myStudent(req, req.int("idStudent")).i("idStudent")
        currentAssignments(idStudent).map { a ->
            val drop = table("busDropoffs").rows().firstOrNull { it.i("idStudent") == idStudent && it.i("idRoute") == a.i("idRoute") }
            mapOf("route" to busRoute(a.i("idRoute"))!!.s("name"), "idRoute" to a.i("idRoute"), "idBus" to (busOn(a.i("idRoute"))?.i("idBus") ?: 0),
                "dateStart" to (drop?.s("dateStart") ?: ""), "dateEnd" to (drop?.s("dateEnd") ?: ""), "idDropoff" to (drop?.i("idDropoff") ?: 0))
        }
    }
    // status 2 sets a drop-off on a child's route from startDate (to endDate, or open when empty);
    // status 1 with idDropoff removes one.
    post("saveDropoff") { req ->
        val ids = myStudents(req).map { it.i("idStudent") }
        val drops = table("busDropoffs")
        when (req.int("status")) {
            1 -> if (!drops.removeAll { it.asJsonObject.i("idDropoff") == req.int("idDropoff") && it.asJsonObject.i("idStudent") in ids }) throw Reply(404)
            2 -> {
                val idStudent = myStudent(req, req.int("idStudent")).i("idStudent")
                val idRoute = req.int("idRoute")
                val start = LocalDate.parse(req.str("startDate"))
                val end = req.str("endDate")
                if (currentAssignments(idStudent).none { it.i("idRoute") == idRoute } || (end.isNotEmpty() && LocalDate.parse(end).isBefore(start))) throw Reply(400)
                drops.removeAll { it.asJsonObject.i("idStudent") == idStudent && it.asJsonObject.i("idRoute") == idRoute }
                drops.add(JsonObject().apply {
                    addProperty("idDropoff", nextId("busDropoffs", "idDropoff"))
                    addProperty("idStudent", idStudent)
                    addProperty("idRoute", idRoute)
                    addProperty("dateStart", start.toString())
                    addProperty("dateEnd", end)
                })
            }
            else -> throw Reply(400)
        }
    }

    // ---- alert points: one per user and route, a centre and a radius in metres
    post("getPointAlertParent") { req ->
        val idStudent = req.int("idStudent")
        val students = if (idStudent == -1) myStudents(req) else listOf(myStudent(req, idStudent))
        students.flatMap { currentAssignments(it.i("idStudent")) }.map { it.i("idRoute") }.distinct().mapNotNull { busRoute(it) }.map { r ->
            val point = table("busAlertPoints").rows().firstOrNull { it.i("idUserapp") == req.myId && it.i("idRoute") == r.i("idRoute") }
            mapOf("idRoute" to r.i("idRoute"), "name" to r.s("name"), "radius" to (point?.i("radius") ?: 0),
                "latitude" to (point?.get("latitude")?.asDouble ?: 0.0), "longitude" to (point?.get("longitude")?.asDouble ?: 0.0),
                "stops" to r["stops"])
        }
    }
    post("setPointAlertParent") { req ->
        val idRoute = busRoute(req.int("idRoute"))?.i("idRoute") ?: throw Reply(400)
        if (req.int("radius") <= 0) throw Reply(400)
        val points = table("busAlertPoints")
        points.removeAll { it.asJsonObject.i("idUserapp") == req.myId && it.asJsonObject.i("idRoute") == idRoute }
        points.add(JsonObject().apply {
            addProperty("idUserapp", req.myId)
            addProperty("idRoute", idRoute)
            addProperty("latitude", req.double("latitude"))
            addProperty("longitude", req.double("longitude"))
            addProperty("radius", req.int("radius"))
        })
    }
    post("deletePointAlertParent") { req ->
        if (req.int("idStudent") != -1) myStudent(req, req.int("idStudent"))
        val idRoute = req.int("idRoute")
        if (!table("busAlertPoints").removeAll { it.asJsonObject.i("idUserapp") == req.myId && it.asJsonObject.i("idRoute") == idRoute }) throw Reply(404)
    }
}
