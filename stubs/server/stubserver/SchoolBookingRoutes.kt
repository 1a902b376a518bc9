// Stub backend (see StubServer.kt): the schools' own booking screens (area D). They share the booking
// state of BookingRoutes.kt: its students, routes (table bookingRoutes) and seats (table schoolBookings).
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * The routes of one service, stops as the route lists read them (timeExpected): `service` is absent for
 * the school's general routes, "prep" for the prep routes, "elite" for the Elite services. routeType -1
 * means every type (1 AM, 2 PM).
 */
fun StubServer.bookingRoutesOf(service: String?, routeType: Int): List<JsonObject> =
    table("bookingRoutes").map { it.asJsonObject }.filter {
        it["service"]?.asString == service && (routeType == -1 || it["type"].asInt == routeType)
    }.map { r ->
        r.deepCopy().apply {
            getAsJsonArray("stops").forEach { it.asJsonObject.add("timeExpected", it.asJsonObject["expectedTime"]) }
        }
    }

fun StubServer.schoolBookingRoutes() {
    get("getStudentsPrep") { req ->
        table("prepStudents").filter { it.asJsonObject["idUserapp"].asInt == req.myId }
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
    post("checkCapacityPayment2") { req -> if (routesWithoutSeats(req.indexed("bookings")).isNotEmpty()) throw Reply(402) }
    get("getEliteServicesBookingData") { req ->
        JsonObject().apply {
            add("students", JsonArray().apply {
                table("eliteStudents").filter { it.asJsonObject["idUserapp"].asInt == req.myId }.forEach { add(it) }
            })
            add("options", table("eliteOptions"))
            add("routes", JsonArray().apply {
                bookingRoutesOf("elite", -1).forEach { r -> add(r.apply { add("name", r["route"]) }) }
            })
        }
    }
}
