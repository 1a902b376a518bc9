// Stub backend (see StubServer.kt): notes (area I).
package stubserver

fun StubServer.notesRoutes() {
}
