// Stub backend (see StubServer.kt): children's health cards, notes and consent (area K), and a
// teacher's classes. A parent reads and changes their own children; a teacher reads, and adds
// notes to, the children of the classes they teach.
package stubserver

import com.google.gson.JsonObject

fun StubServer.healthRoutes() {
    fun children() = table("healthChildren").map { it.asJsonObject }
    fun myClasses(req: Req) = table("classes").map { it.asJsonObject }.filter { it["idTeacher"].asInt == req.myId }
    fun taught(req: Req) = myClasses(req).flatMap { c -> c.getAsJsonArray("students").map { it.asJsonObject["idStudent"].asInt } }

    // The child of the request, if this user is its parent (or, with teachers allowed, teaches it).
    fun child(req: Req, teachers: Boolean = false): JsonObject {
        val id = req.int("idStudent")
        return children().firstOrNull { it["idStudent"].asInt == id && (it["idParent"].asInt == req.myId || teachers && id in taught(req)) }
            ?: throw Reply(404)
    }

    fun card(child: JsonObject) = child.deepCopy().apply { remove("idParent"); remove("idUserapp") }

    fun notes(child: JsonObject) = child.getAsJsonArray("healthNotes")

    // A note's fields from the request: severity 1-3, type 1-5, and a title, a note and a phone.
    fun JsonObject.fill(req: Req): JsonObject = apply {
        val severity = req.int("idHealthNoteSeverity")
        val type = req.int("idHealthNoteType")
        if (severity !in 1..3 || type !in 1..5) throw Reply(400)
        if (listOf("title", "content", "phone").any { req.str(it).isBlank() }) throw Reply(400)
        addProperty("idHealthNoteSeverity", severity)
        addProperty("idHealthNoteType", type)
        listOf("title", "content", "phone").forEach { addProperty(it, req.str(it)) }
    }

    fun note(req: Req, child: JsonObject) =
        notes(child).map { it.asJsonObject }.firstOrNull { it["idHealthNote"].asInt == req.int("idHealthNote") } ?: throw Reply(404)

    get("getChildrenHealthParent") { req -> children().filter { it["idParent"].asInt == req.myId }.map { card(it) } }
    post("editChildHealth") { req ->
        val child = child(req)
        val date = req.str("dateOfBirth")
        if (date.isNotEmpty() && !Regex("\\d{4}-\\d{2}-\\d{2}").matches(date)) throw Reply(400)
        child.addProperty("emergencyNumber", req.str("emergencyNumber"))
        child.addProperty("dateOfBirth", date)
    }
    post("addHealthNote") { req ->
        val child = child(req, teachers = true)
        val id = (children().flatMap { notes(it).map { n -> n.asJsonObject["idHealthNote"].asInt } }.maxOrNull() ?: 0) + 1
        notes(child).add(JsonObject().apply {
            addProperty("idHealthNote", id)
            addProperty("idStudent", child["idStudent"].asInt)
        }.fill(req))
    }
    post("editHealthNote") { req ->
        val child = child(req, teachers = true)
        note(req, child).fill(req)
    }
    post("deleteHealthNote") { req ->
        val child = child(req, teachers = true)
        notes(child).remove(note(req, child))
    }
    post("giveChildHealthConsent") { req -> child(req).addProperty("healthConsent", true) }
    post("removeChildHealthConsent") { req -> child(req).addProperty("healthConsent", false) }

    get("getClasses") { req -> myClasses(req).map { it.deepCopy().apply { remove("idTeacher") } } }
    post("getChildrenHealthDropdown") { req ->
        val clazz = myClasses(req).firstOrNull { it["idClass"].asInt == req.int("idClass") } ?: throw Reply(404)
        val ids = clazz.getAsJsonArray("students").map { it.asJsonObject["idStudent"].asInt }
        children().filter { it["idStudent"].asInt in ids }.map { card(it) }
    }
    post("getChildHealthTeacher") { req -> notes(child(req, teachers = true)) }
}
