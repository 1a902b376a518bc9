// Stub backend (see StubServer.kt): the home hub, the calendar, payments and cards (areas B and F).
package stubserver

fun StubServer.homeRoutes() {
}
