// Stub backend (see StubServer.kt): attendance and excuses (area G).
package stubserver

fun StubServer.attendanceRoutes() {
}
