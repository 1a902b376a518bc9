// Stub backend (see StubServer.kt): school-bus tracking, assignments, absences, route changes and alerts (area C).
package stubserver

fun StubServer.busRoutes() {
}
