// Stub backend (see StubServer.kt): health (area K).
package stubserver

fun StubServer.healthRoutes() {
}
