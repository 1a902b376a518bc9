// Stub backend (see StubServer.kt): the school run (area M).
package stubserver

fun StubServer.schoolRunRoutes() {
}
