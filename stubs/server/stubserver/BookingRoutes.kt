// Stub backend (see StubServer.kt): the generic, BSG and HD bookings, booking details, corporate and VTC (areas D and E).
package stubserver

fun StubServer.bookingRoutes() {
}
