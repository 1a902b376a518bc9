// Stub backend (see StubServer.kt): children's health cards, notes and consent (area K). The
// children, their parents and classes, and the classes a teacher teaches are the school's
// (attendance tables, getClasses); each child's card is kept in healthCards. A parent reads and
// changes their own children; a teacher reads, and writes notes for, the children they teach.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun StubServer.healthRoutes() {
    fun taughtClasses(req: Req) = satRows("satSubjects").filter { it["idTeacher"].asInt == req.myId }.map { it["idClass"].asInt }

    // A child's card, made empty on first use.
    fun cardOf(idStudent: Int): JsonObject = satRows("healthCards").firstOrNull { it["idStudent"].asInt == idStudent }
        ?: JsonObject().apply {
            addProperty("idStudent", idStudent)
            addProperty("healthConsent", false)
            addProperty("emergencyNumber", "")
            addProperty("dateOfBirth", "")
            add("healthNotes", JsonArray())
            table("healthCards").add(this)
        }

    // The child as the app reads it (ChildHealth).
    fun card(student: JsonObject) = cardOf(student["idStudent"].asInt).deepCopy().apply {
        listOf("name", "surname1", "surname2").forEach { addProperty(it, student[it].asString) }
    }

    // The card of the request's child, if this user is its parent (or, with teachers allowed, teaches it).
    fun child(req: Req, teachers: Boolean = false): JsonObject {
        val student = satRow("satStudents", "idStudent", req.int("idStudent"))
        if (student["idParent"].asInt != req.myId && !(teachers && student["idClass"].asInt in taughtClasses(req))) throw Reply(404)
        return cardOf(student["idStudent"].asInt)
    }

    fun notes(card: JsonObject) = card.getAsJsonArray("healthNotes")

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

    fun note(req: Req, card: JsonObject) =
        notes(card).map { it.asJsonObject }.firstOrNull { it["idHealthNote"].asInt == req.int("idHealthNote") } ?: throw Reply(404)

    get("getChildrenHealthParent") { req -> satRows("satStudents").filter { it["idParent"].asInt == req.myId }.map { card(it) } }
    post("editChildHealth") { req ->
        val card = child(req)
        val date = req.str("dateOfBirth")
        if (date.isNotEmpty() && !Regex("\\d{4}-\\d{2}-\\d{2}").matches(date)) throw Reply(400)
        card.addProperty("emergencyNumber", req.str("emergencyNumber"))
        card.addProperty("dateOfBirth", date)
    }
    post("addHealthNote") { req ->
        val card = child(req, teachers = true)
        val id = (satRows("healthCards").flatMap { notes(it).map { n -> n.asJsonObject["idHealthNote"].asInt } }.maxOrNull() ?: 0) + 1
        notes(card).add(JsonObject().apply {
            addProperty("idHealthNote", id)
            addProperty("idStudent", card["idStudent"].asInt)
        }.fill(req))
    }
    post("editHealthNote") { req ->
        val card = child(req, teachers = true)
        note(req, card).fill(req)
    }
    post("deleteHealthNote") { req ->
        val card = child(req, teachers = true)
        notes(card).remove(note(req, card))
    }
    post("giveChildHealthConsent") { req -> child(req).addProperty("healthConsent", true) }
    post("removeChildHealthConsent") { req -> child(req).addProperty("healthConsent", false) }

    post("getChildrenHealthDropdown") { req ->
        val idClass = req.int("idClass")
        if (idClass !in taughtClasses(req)) throw Reply(404)
        satClassStudents(idClass).map { card(it) }
    }
    post("getChildHealthTeacher") { req -> notes(child(req, teachers = true)) }
}
