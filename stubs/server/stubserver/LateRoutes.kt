// Stub backend (see StubServer.kt): late routes (area N).
package stubserver

fun StubServer.lateRoutes() {
}
