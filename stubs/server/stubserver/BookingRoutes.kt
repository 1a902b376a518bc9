// Stub backend (see StubServer.kt): the generic, BSG and HD bookings, booking details, corporate and VTC (areas D and E).
// Seats, prices and the school calendar are worked out from stubs/server/data/booking.json.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

private val PRETTY = DateTimeFormatter.ofPattern("dd/MM/yyyy")
private val DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

private fun JsonObject.s(key: String): String = this[key]?.takeIf { !it.isJsonNull }?.asString ?: ""
private fun JsonObject.i(key: String): Int = this[key].asInt
private fun String.weekdays(): List<String> = split(",").map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotEmpty() }
private fun LocalDate.weekday(): String = dayOfWeek.name.lowercase(Locale.ROOT)
private fun date(text: String): LocalDate? =
    if (text.isEmpty() || text.startsWith("0000")) null else LocalDate.parse(text)

/** Days from start to end (both included) that fall on one of the weekdays. */
private fun datesOn(start: LocalDate, end: LocalDate, days: List<String>): List<LocalDate> =
    generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }.filter { it.weekday() in days }.toList()

private fun StubServer.cfg(): JsonObject = db.getAsJsonObject("bookingSettings")

/** The routes of the general lists: not those of a school's own service (rows with a "service"). */
private fun StubServer.generalRoutes(): List<JsonObject> = table("bookingRoutes").map { it.asJsonObject }.filter { it["service"] == null }

private fun StubServer.routeOf(id: Int): JsonObject =
    table("bookingRoutes").map { it.asJsonObject }.firstOrNull { it.i("idRoute") == id } ?: throw Reply(400)

private fun JsonObject.stopOf(id: Int): JsonObject =
    getAsJsonArray("stops").map { it.asJsonObject }.firstOrNull { it.i("idStop") == id } ?: throw Reply(400)

private fun StubServer.stopById(id: Int): Pair<JsonObject, JsonObject> =
    table("bookingRoutes").map { it.asJsonObject }.firstNotNullOfOrNull { r ->
        r.getAsJsonArray("stops").map { it.asJsonObject }.firstOrNull { it.i("idStop") == id }?.let { r to it }
    } ?: throw Reply(400)

private fun StubServer.studentName(id: Int): String =
    table("bookingStudents").map { it.asJsonObject }.firstOrNull { it.i("idStudent") == id }?.s("name") ?: ""

/** A stop as the route lists of every booking screen read it (StopShort, StopPrice, StopHDBooking, RouteBooking). */
private fun stopView(route: JsonObject, stop: JsonObject) = stop.deepCopy().apply {
    addProperty("timeExpected", stop.s("expectedTime"))
    addProperty("idRoute", route.i("idRoute"))
    addProperty("route", route.s("route"))
}

/** Whether two ranges of dates meet; a range with no start or no end is open on that side. */
private fun meet(start1: LocalDate?, end1: LocalDate?, start2: LocalDate?, end2: LocalDate?): Boolean =
    (start1 ?: LocalDate.MIN) <= (end2 ?: LocalDate.MAX) && (start2 ?: LocalDate.MIN) <= (end1 ?: LocalDate.MAX)

/** The dates that a requested booking is saved with: a start with no end runs to the end of its term. */
private fun StubServer.rangeOf(row: Map<String, String>): Pair<LocalDate?, LocalDate?> {
    val start = date(row["dateStart"].orEmpty())
    return start to (date(row["dateEnd"].orEmpty()) ?: start?.let { s -> cfg().getAsJsonArray("terms").map { it.asJsonObject }
        .firstOrNull { !s.isAfter(LocalDate.parse(it.s("end"))) }?.let { LocalDate.parse(it.s("end")) } })
}

/** Bookings that hold a seat on the weekday within the range from start to end: not cancelled, and their dates meet it. */
fun StubServer.seatsTaken(idRoute: Int, day: String, start: LocalDate, end: LocalDate?): Int = table("schoolBookings").map { it.asJsonObject }.count { b ->
    b.i("idRoute") == idRoute && b.s("status") != "cancelled" && day in b.s("days").weekdays() &&
        meet(date(b.s("dateStart")), date(b.s("dateEnd")), start, end)
}

/**
 * The routes of the requested bookings that have no seat left on one of their days within their dates (from today
 * when they have no start), counting the requested ones whose dates meet them.
 */
fun StubServer.routesWithoutSeats(rows: List<Map<String, String>>): List<Int> {
    val wanted = rows.map { row -> Triple(row.getValue("idRoute").toInt(), row["days"].orEmpty().weekdays(), rangeOf(row).let { (s, e) -> (s ?: LocalDate.now()) to e }) }
    return wanted.filter { (route, days, range) ->
        days.any { d ->
            seatsTaken(route, d, range.first, range.second) +
                wanted.count { (r, ds, other) -> r == route && d in ds && meet(range.first, range.second, other.first, other.second) } > routeOf(route).i("capacity")
        }
    }.map { it.first }.distinct()
}

/** The school days of the season, less the holidays. */
private fun StubServer.isSchoolDay(day: LocalDate): Boolean =
    cfg().getAsJsonArray("terms").map { it.asJsonObject }.any { t -> !day.isBefore(date(t.s("start"))) && !day.isAfter(date(t.s("end"))) } &&
        cfg().getAsJsonArray("holidays").none { it.asString == day.toString() }

/** A one-way stop's price times the journeys in the range (or in the period's weeks when there is no range). */
private fun StubServer.price(stop: JsonObject, days: List<String>, start: LocalDate?, end: LocalDate?, period: String = ""): Double =
    if (start != null && end != null) stop["price"].asDouble * datesOn(start, end, days).count { isSchoolDay(it) }
    else stop["price"].asDouble * days.size * (cfg().getAsJsonObject("periodWeeks")[period]?.asInt ?: throw Reply(400))

/** The first half-term that starts after a whole half-term of notice: when a reduction or a cancellation takes effect. */
private fun StubServer.noticeDate(): LocalDate {
    val today = LocalDate.now()
    val starts = (today.year - 1..today.year + 1).flatMap { y ->
        cfg().getAsJsonArray("halfTermStarts").map { LocalDate.parse("$y-${it.asString}") }
    }.filter { it.isAfter(today) }.sorted()
    val effective = starts.getOrNull(1)!!
    if (effective.isAfter(date(cfg().s("calendarUntil")))) throw Reply(410)
    return effective
}

private fun StubServer.myBooking(req: Req, field: String): JsonObject =
    table("schoolBookings").map { it.asJsonObject }.firstOrNull { it.i("idBooking") == req.int(field) && it.i("idUserapp") == req.myId }
        ?: throw Reply(404)

/** One HD booking row of the list: its route and stops, and the days and dates in the app's form. */
private fun StubServer.bookingListView(b: JsonObject): JsonObject {
    val route = routeOf(b.i("idRoute"))
    val stop = route.stopOf(b.i("idStop")).s("stop")
    val am = route.i("type") == 1
    return JsonObject().apply {
        addProperty("idStudent", b.i("idStudent"))
        addProperty("name", studentName(b.i("idStudent")))
        addProperty("durationBooking", b.i("durationBooking"))
        addProperty("idBooking", b.i("idBooking"))
        addProperty("dateStart", date(b.s("dateStart"))?.format(PRETTY) ?: "")
        addProperty("dateEnd", date(b.s("dateEnd"))?.format(PRETTY) ?: "")
        addProperty("statusBooking", b.s("status"))
        addProperty("typeBooking", if (b.has("idPair")) "Both" else if (am) "AM" else "PM")
        addProperty("weekdays", b.s("days"))
        addProperty("stopUp", if (am) stop else cfg().s("school"))
        addProperty("stopDown", if (am) cfg().s("school") else stop)
        addProperty("route", route.s("route"))
        addProperty("bay", route.s("bay"))
        add("subException", JsonObject())
    }
}

private fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = Math.toRadians(1.0)
    val a = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lon2 - lon1) * r / 2).pow(2)
    return 2 * 6371 * asin(sqrt(a))
}

/** The named place nearest to a point, as the ride's address; a bare point when none lies within 5 km. */
private fun StubServer.addressOf(lat: Double, lon: Double): String =
    table("places").map { it.asJsonObject }.minByOrNull { haversineKm(lat, lon, it["latitude"].asDouble, it["longitude"].asDouble) }
        ?.takeIf { haversineKm(lat, lon, it["latitude"].asDouble, it["longitude"].asDouble) <= 5 }?.s("name")
        ?: String.format(Locale.ROOT, "%.5f, %.5f", lat, lon)

fun StubServer.bookingRoutes() {
    post("checkVersionBooking") { req -> if (req.int("version") < cfg().i("minVersion")) throw Reply(410) }

    // ---- students, routes and stops
    get("getStudentsTravelPassBSG") { req -> table("bookingStudents").filter { it.asJsonObject.i("idUserapp") == req.myId } }
    post("getAllRoutes") { req ->
        val type = req.int("routeType")
        generalRoutes().filter { type == -1 || it.i("type") == type }.map { r ->
            r.deepCopy().apply { add("stops", JsonArray().apply { r.getAsJsonArray("stops").forEach { add(stopView(r, it.asJsonObject)) } }) }
        }
    }
    get("getAllStops") {
        fun stops(type: Int) = generalRoutes().filter { it.i("type") == type }
            .flatMap { r -> r.getAsJsonArray("stops").map { stopView(r, it.asJsonObject) } }
        JsonObject().apply { add("stopsAM", JsonArray().apply { stops(1).forEach(::add) }); add("stopsPM", JsonArray().apply { stops(2).forEach(::add) }) }
    }
    // Stops of the route type in the postcode's district (the outward code: all but the last three characters).
    post("getRoutesBookingParent") { req ->
        fun district(p: String) = p.uppercase(Locale.ROOT).replace(" ", "").dropLast(3)
        val wanted = district(req.str("postcode"))
        generalRoutes().filter { it.i("type") == req.int("routeType") }.flatMap { r ->
            r.getAsJsonArray("stops").map { it.asJsonObject }.filter { wanted.isNotEmpty() && district(it.s("postcode")) == wanted }.map { stopView(r, it) }
        }
    }
    post("getActualAssign") { req ->
        table("schoolBookings").map { it.asJsonObject }.lastOrNull {
            it.i("idRoute") == req.int("idRoute") && it.i("idStudent") == req.int("idStudent") && it.s("status") != "cancelled"
        }?.s("days")?.weekdays() ?: emptyList<String>()
    }

    // ---- prices and seats
    post("calculatePriceBookingParent") { req ->
        val (_, stop) = stopById(req.int("idStop"))
        val price = price(stop, req.str("weekdays").weekdays(), null, null, req.str("period"))
        JsonObject().apply {
            addProperty("price", price); addProperty("subTotal", price); addProperty("total", price)
            addProperty("currency", cfg().s("currency")); addProperty("currencySymbol", cfg().s("currencySymbol"))
        }
    }
    // Term prices when the range is the season's rest, else one ad hoc price for the range.
    post("calculatePriceByAPIHD") { req ->
        val rows = req.indexed("bookings")
        fun total(from: LocalDate, to: LocalDate) = rows.sumOf { row ->
            val start = maxOf(from, LocalDate.parse(row.getValue("dateStart")))
            val end = minOf(to, LocalDate.parse(row.getValue("dateEnd")))
            if (start.isAfter(end)) 0.0 else price(routeOf(row.getValue("idRoute").toInt()).stopOf(row.getValue("idStop").toInt()), row.getValue("days").weekdays(), start, end)
        }
        val terms = cfg().getAsJsonArray("terms").map { it.asJsonObject }
        JsonObject().apply {
            if (rows.first()["dateEnd"] == terms.last().s("end")) {
                val byTerm = terms.map { total(LocalDate.parse(it.s("start")), LocalDate.parse(it.s("end"))) }
                byTerm.forEachIndexed { i, p -> addProperty("priceTerm${i + 1}", p) }
                addProperty("priceTotal", byTerm.sum()); addProperty("priceAdHoc", -1.0)
            } else {
                listOf("priceTerm1", "priceTerm2", "priceTerm3").forEach { addProperty(it, 0.0) }
                val p = total(LocalDate.MIN, LocalDate.MAX)
                addProperty("priceTotal", p); addProperty("priceAdHoc", p)
            }
        }
    }
    post("checkCapacityPayment") { req -> routesWithoutSeats(req.indexed("bookings")) }

    // ---- booking: 402 when a bus is full, 411 when the range holds none of the days
    post("insertBookingParent") { req ->
        // A Prep term booking runs to the end of the term, whatever dateEnd says.
        val rows = req.indexed("bookings").map { if (req.opt("isTermPrep") == "true") it + ("dateEnd" to "") else it }
        if (rows.isEmpty()) throw Reply(400)
        rows.forEach { routeOf(it.getValue("idRoute").toInt()).stopOf(it.getValue("idStop").toInt()) }
        if (routesWithoutSeats(rows).isNotEmpty()) throw Reply(402)
        val idOrder = (table("schoolBookings").maxOfOrNull { it.asJsonObject["idOrder"]?.asInt ?: 0 } ?: 0) + 1
        val daysCalendar = JsonArray()
        val made = rows.map { row ->
            val (start, end) = rangeOf(row)
            val days = row["days"].orEmpty().weekdays()
            if (start != null && end != null) {
                val dates = datesOn(start, end, days)
                if (dates.isEmpty()) throw Reply(411)
                val noTrip = dates.filter { !isSchoolDay(it) }
                if (noTrip.isNotEmpty()) daysCalendar.add(JsonObject().apply {
                    addProperty("idStudent", row.getValue("idStudent").toInt())
                    addProperty("name", studentName(row.getValue("idStudent").toInt()))
                    add("days", JsonArray().apply { noTrip.forEach { add(it.toString()) } })
                })
            }
            JsonObject().apply {
                addProperty("idBooking", 0)
                addProperty("idOrder", idOrder)
                addProperty("idUserapp", req.myId)
                listOf("idStudent", "idRoute", "idStop").forEach { addProperty(it, row.getValue(it).toInt()) }
                listOf("period", "date", "postcode", "days").forEach { addProperty(it, row[it].orEmpty()) }
                addProperty("dateStart", start?.toString() ?: "")
                addProperty("dateEnd", end?.toString() ?: "")
                addProperty("campus", req.opt("campus") ?: "")
                addProperty("durationBooking", req.opt("durationBooking")?.toIntOrNull() ?: 1)
                req.opt("priceBookingHD")?.let { addProperty("price", it.toDouble()) }
                addProperty("status", "")
            }
        }
        made.forEach { it.addProperty("idBooking", nextId("schoolBookings", "idBooking")); table("schoolBookings").add(it) }
        // An AM and a PM booking of one student, made together, are one "Both" booking.
        if (made.size == 2 && made[0].i("idStudent") == made[1].i("idStudent") &&
            routeOf(made[0].i("idRoute")).i("type") != routeOf(made[1].i("idRoute")).i("type")) {
            made[0].addProperty("idPair", made[1].i("idBooking")); made[1].addProperty("pairOf", made[0].i("idBooking"))
        }
        JsonObject().apply { addProperty("idBookingParentOrder", idOrder); addProperty("bookingConfirmed", true); add("daysCalendar", daysCalendar) }
    }

    // ---- HD bookings: list, increase, reduce, cancel
    get("getBookingsChild") { req ->
        val mine = table("schoolBookings").map { it.asJsonObject }.filter { it.i("idUserapp") == req.myId }
        mine.filter { !it.has("pairOf") }.map { b ->
            bookingListView(b).apply {
                // The app reads the PM part's idBooking from a map, as a string.
                mine.firstOrNull { b.has("idPair") && it.i("idBooking") == b.i("idPair") }
                    ?.let { add("subException", bookingListView(it).apply { addProperty("idBooking", it.i("idBooking").toString()) }) }
            }
        }
    }
    // More days start at once, when the route has seats for them; fewer days need a half-term's notice.
    fun StubServer.changeDays(req: Req, more: Boolean) {
        val changes = listOf("1", "2").mapNotNull { n -> req.opt("idBooking$n")?.let { myBooking(req, "idBooking$n") to req.str("weekdays$n").weekdays() } }
        changes.forEach { (b, days) ->
            val old = b.s("days").weekdays()
            if (date(b.s("dateEnd"))?.isBefore(if (more) LocalDate.now() else noticeDate()) == true) throw Reply(411)
            val from = maxOf(LocalDate.now(), date(b.s("dateStart")) ?: LocalDate.now())
            if (more && (days - old.toSet()).any { seatsTaken(b.i("idRoute"), it, from, date(b.s("dateEnd"))) >= routeOf(b.i("idRoute")).i("capacity") }) throw Reply(410)
        }
        if (changes.all { (b, days) -> if (more) days.containsAll(b.s("days").weekdays()) else b.s("days").weekdays().containsAll(days) }.not()) throw Reply(400)
        changes.forEach { (b, days) -> b.addProperty("days", days.joinToString(",")) }
    }
    post("increaseBookingHD") { req -> changeDays(req, true) }
    post("reduceBookingHD") { req -> changeDays(req, false) }
    post("cancelBookingHD") { req ->
        val bookings = listOfNotNull(myBooking(req, "idBooking1"), req.opt("idBooking2")?.let { myBooking(req, "idBooking2") })
        val effective = noticeDate()
        if (bookings.any { date(it.s("dateEnd"))?.isBefore(effective) == true }) throw Reply(411)
        bookings.forEach { it.addProperty("status", "cancelled"); it.addProperty("dateEnd", effective.minusDays(1).toString()) }
    }

    // ---- corporate trips
    get("getFacilities") { table("facilities") }
    post("sendPetitionBooking") { req ->
        if (req.int("numPassengers") <= 0 || req.str("description").isEmpty()) throw Reply(400)
        val outbound = if (req.str("dateOutbound").isEmpty()) "0000-00-00 00:00:00" else "${req.str("dateOutbound")} ${req.str("timeOutbound")}:00"
        JsonObject().apply {
            addProperty("idBooking", nextId("corporateBookings", "idBooking"))
            addProperty("idUserapp", req.myId)
            addProperty("school", req.me.s("school_name"))
            addProperty("numPassenger", req.int("numPassengers"))
            addProperty("paid", 0); addProperty("active", 1); addProperty("type", req.int("type"))
            addProperty("observation", req.str("description")); addProperty("description", req.str("description"))
            addProperty("dateInbound", "${req.str("dateInbound")} ${req.str("timeInbound")}:00")
            addProperty("dateOutbound", outbound)
            listOf("price", "tax", "priceTax", "subTotal", "total").forEach { addProperty(it, 0.0) }
            addProperty("currency", cfg().s("currency")); addProperty("currencySymbol", cfg().s("currencySymbol"))
            addProperty("token", UUID.randomUUID().toString())
            add("passengers", JsonArray())
        }.also { table("corporateBookings").add(it) }
    }
    // The passenger list of a paid booking, as a spreadsheet (CSV); the booking's token stands for the session.
    route("GET", "getUsersExcel", public = true) { req ->
        val booking = table("corporateBookings").map { it.asJsonObject }
            .firstOrNull { it.i("idBooking") == req.int("idBooking") && it.s("token") == req.str("token") } ?: throw Reply(404)
        if (booking.i("paid") != 1) throw Reply(402)
        "name;surname;username\n" + booking.getAsJsonArray("passengers").joinToString("") { id ->
            user(id.asInt).let { "${it.s("name")};${it.s("surname1")};${it.s("username")}\n" }
        }
    }

    // ---- VTC rides
    get("getVtcBookings") { req -> table("vtcBookings").filter { it.asJsonObject.i("idUserapp") == req.myId } }
    post("requestVTCBooking") { req ->
        val from = LocalDateTime.parse(req.str("dateFrom"), DATE_TIME)
        val to = LocalDateTime.parse(req.str("dateTo"), DATE_TIME)
        if (req.int("passengersNumber") <= 0 || !to.isAfter(from)) throw Reply(400)
        val up = req.double("latitudeUp") to req.double("longitudeUp")
        val down = req.double("latitudeDown") to req.double("longitudeDown")
        val rate = cfg().getAsJsonObject("vtcRate")
        JsonObject().apply {
            addProperty("idVtcBooking", nextId("vtcBookings", "idVtcBooking"))
            addProperty("idUserapp", req.myId)
            addProperty("addressFrom", addressOf(up.first, up.second))
            addProperty("addressTo", addressOf(down.first, down.second))
            addProperty("dateFrom", from.format(DATE_TIME)); addProperty("dateTo", to.format(DATE_TIME))
            addProperty("status", "pending")
            addProperty("symbol", cfg().s("currencySymbol"))
            addProperty("price", Math.round((rate["base"].asDouble + rate["perKm"].asDouble * haversineKm(up.first, up.second, down.first, down.second)) * 100) / 100.0)
            addProperty("passengers", req.int("passengersNumber"))
            addProperty("observations", req.str("observations"))
            add("facilities", JsonArray().apply { req.indexed("requiredFacilities").forEach { add(it.getValue("")) } })
        }.also { table("vtcBookings").add(it) }
        Unit
    }
    post("cancelVtcBooking") { req ->
        val booking = table("vtcBookings").map { it.asJsonObject }
            .firstOrNull { it.i("idVtcBooking") == req.int("idVtcBooking") && it.i("idUserapp") == req.myId } ?: throw Reply(404)
        booking.addProperty("status", "cancelled")
    }
}
