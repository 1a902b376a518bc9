// Stub backend (see StubServer.kt): the schools' own booking screens (area D).
package stubserver

fun StubServer.schoolBookingRoutes() {
}
