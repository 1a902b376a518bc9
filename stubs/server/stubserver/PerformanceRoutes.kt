// Stub backend (see StubServer.kt): exams, homework, marks and achievements (area H).
package stubserver

fun StubServer.performanceRoutes() {
}
