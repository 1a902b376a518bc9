// Stub backend (see StubServer.kt): surveys (area L).
package stubserver

fun StubServer.surveyRoutes() {
}
