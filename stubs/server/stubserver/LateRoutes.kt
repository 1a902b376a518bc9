// Stub backend (see StubServer.kt): late routes and the children assigned to them (area N). The
// children are the school bus's (busStudents); a child is on one late route at most. A parent
// assigns their children, a student sees their own.
package stubserver

import com.google.gson.JsonObject

fun StubServer.lateRoutes() {
    val weekdays = listOf("monday", "tuesday", "wednesday", "thursday", "friday")
    fun routes() = table("lateRoutes").map { it.asJsonObject }
    fun assignments() = table("lateAssignments").map { it.asJsonObject }
    fun myChildren(req: Req) = table("busStudents").map { it.asJsonObject }
        .filter { it["idParent"].asInt == req.myId || it["idUserapp"]?.asInt == req.myId }
    fun child(req: Req) = myChildren(req).firstOrNull { it["idStudent"].asInt == req.int("idStudent") } ?: throw Reply(404)

    get("getInfoLateRoute") { req ->
        mapOf(
            "students" to myChildren(req).map { child ->
                val id = child["idStudent"].asInt
                mapOf("name" to child["name"].asString, "idStudent" to id,
                    "idRouteLate" to (assignments().firstOrNull { it["idStudent"].asInt == id }?.get("idRoute")?.asInt ?: 0))
            },
            "lateRoutes" to routes()
        )
    }
    post("assignStudentLateRoute") { req ->
        val id = child(req)["idStudent"].asInt
        val route = routes().firstOrNull { it["idRoute"].asInt == req.int("idRoute") } ?: throw Reply(404)
        val stops = route.getAsJsonArray("stops").map { it.asJsonObject["idStop"].asInt }
        val days = req.str("weekDays").split(",")
        val dates = Regex("\\d{4}-\\d{2}-\\d{2}")
        if (req.int("idStopUp") !in stops || req.int("idStopDown") !in stops) throw Reply(400)
        if (!dates.matches(req.str("dateStart")) || !dates.matches(req.str("dateEnd")) || req.str("dateEnd") < req.str("dateStart")) throw Reply(400)
        if (days.any { it !in weekdays }) throw Reply(400)
        assignments().filter { it["idStudent"].asInt == id }.forEach { table("lateAssignments").remove(it) }
        table("lateAssignments").add(JsonObject().apply {
            addProperty("idStudent", id)
            listOf("idRoute", "idStopUp", "idStopDown").forEach { addProperty(it, req.int(it)) }
            listOf("dateStart", "dateEnd", "weekDays").forEach { addProperty(it, req.str(it)) }
        })
    }
    post("unassignStudentLateRoute") { req ->
        val id = child(req)["idStudent"].asInt
        val assignment = assignments().firstOrNull { it["idStudent"].asInt == id && it["idRoute"].asInt == req.int("idRoute") } ?: throw Reply(404)
        table("lateAssignments").remove(assignment)
    }
}
