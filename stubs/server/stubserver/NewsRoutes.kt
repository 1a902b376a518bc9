// Stub backend (see StubServer.kt): news, gallery and coach whisper (area J).
package stubserver

fun StubServer.newsRoutes() {
}
