// Stub backend (see StubServer.kt): the schools' own booking screens (area D).
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate

/**
 * Routes to book, of every screen: `service` is absent for the schools' general routes, "prep" for the
 * prep routes and "elite" for the Elite services. routeType -1 means every type (1 AM, 2 PM).
 */
fun StubServer.bookingRoutesOf(service: String?, routeType: Int): List<JsonObject> =
    table("bookingRoutes").map { it.asJsonObject }.filter {
        it["service"]?.asString == service && (routeType == -1 || it["type"].asInt == routeType)
    }

/** The dates that a booking covers: from dateStart to dateEnd, both included, on its weekdays. */
fun bookingDates(booking: Map<String, String>): List<LocalDate> {
    val days = booking["days"].orEmpty().split(",")
    val start = LocalDate.parse(booking["dateStart"] ?: return emptyList())
    val end = LocalDate.parse(booking["dateEnd"] ?: return emptyList())
    return generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }
        .filter { it.dayOfWeek.name.lowercase() in days }.toList()
}

/** The routes of these bookings that are full on one of their dates: as many bookings as seats. */
fun StubServer.fullRoutes(bookings: List<Map<String, String>>): List<Int> = bookings.filter { b ->
    val route = table("bookingRoutes").map { it.asJsonObject }.first { it["idRoute"].asString == b["idRoute"] }
    val taken = table("routeBookings").map { it.asJsonObject }.filter { it["idRoute"].asString == b["idRoute"] }
        .map { row -> bookingDates(row.entrySet().filter { it.value.isJsonPrimitive }.associate { it.key to it.value.asString }) }
    bookingDates(b).any { date -> taken.count { date in it } >= route["capacity"].asInt }
}.map { it["idRoute"]!!.toInt() }.distinct()

fun StubServer.schoolBookingRoutes() {
    get("getStudentsPrep") { req ->
        table("prepStudents").filter { it.asJsonObject["idParent"].asInt == req.myId }
    }
    post("getAllPrepRoutes") { req -> bookingRoutesOf("prep", req.int("routeType")) }
    // Whitgift: the general routes with the duration options that the school offers.
    post("getAllRoutesAndOptions") { req ->
        JsonObject().apply {
            add("routes", gson.toJsonTree(bookingRoutesOf(null, req.int("routeType"))))
            add("options", table("bookingOptions"))
        }
    }
    // Whitgift checks the seats before payment; the booking itself is saved once paid.
    post("checkCapacityPayment2") { req ->
        if (fullRoutes(req.indexed("bookings")).isNotEmpty()) throw Reply(402)
    }
    get("getEliteServicesBookingData") { req ->
        JsonObject().apply {
            add("students", JsonArray().apply {
                table("eliteStudents").filter { it.asJsonObject["idParent"].asInt == req.myId }.forEach { add(it) }
            })
            add("options", table("eliteOptions"))
            add("routes", JsonArray().apply {
                bookingRoutesOf("elite", -1).forEach { r -> add(r.deepCopy().apply { add("name", r["route"]) }) }
            })
        }
    }
}
