// Stub backend (see StubServer.kt): notes (area I). A teacher's note goes to the parents of the
// children of its class (the school's classes: attendance tables) and to the users it lists as
// recipients; each reader's read flag, answers and signature are kept apart.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Base64

fun StubServer.notesRoutes() {
    fun notes() = table("notes").map { it.asJsonObject }.filter { !it["hidden"].asBoolean }
    fun classOf(note: JsonObject) = satRows("satClasses").firstOrNull { it["idClass"].asInt == note["idClass"].asInt }
    fun answerOf(note: JsonObject, me: Int) = table("noteAnswers").map { it.asJsonObject }
        .firstOrNull { it["idNote"].asInt == note["idNote"].asInt && it["idUserapp"].asInt == me }

    // The notes that this user reads: those of their children's classes and those sent to them.
    fun received(me: Int): List<JsonObject> {
        val classes = satRows("satStudents").filter { it["idParent"].asInt == me }.map { it["idClass"].asInt }
        return notes().filter { note ->
            note["recipients"]?.asJsonArray?.any { it.asInt == me } == true || note["idClass"].asInt in classes
        }
    }

    fun view(note: JsonObject, me: Int): JsonObject = note.deepCopy().apply {
        val answer = answerOf(note, me)
        val teacher = user(note["idTeacher"].asInt)
        addProperty("read", answer?.get("read")?.asBoolean ?: false)
        add("answers", answer?.get("answers"))
        addProperty("className", classOf(note)?.get("className")?.asString ?: "")
        addProperty("teacher", teacher["name"].asString + " " + teacher["surname1"].asString)
    }

    fun readable(req: Req) = received(req.myId).firstOrNull { it["idNote"].asInt == req.int("idNote") } ?: throw Reply(404)

    fun answerRow(note: JsonObject, me: Int) = answerOf(note, me) ?: JsonObject().apply {
        addProperty("idNote", note["idNote"].asInt)
        addProperty("idUserapp", me)
        table("noteAnswers").add(this)
    }

    get("notes") { req ->
        val mine = if (req.me["permission"].asString in listOf("teacher", "corporate")) notes().filter { it["idTeacher"].asInt == req.myId } else received(req.myId)
        mine.sortedByDescending { it["date"].asString }.map { view(it, req.myId) }
    }
    post("readNote") { req ->
        answerRow(readable(req), req.myId).addProperty("read", true)
    }
    post("answerNote") { req ->
        val note = readable(req)
        val row = answerRow(note, req.myId)
        if (row.has("answers")) throw Reply(409)
        val options = note["options"].asJsonArray.mapIndexed { i, _ -> req.opt("answers[$i]") == "1" }
        if (options.none { it }) throw Reply(400)
        val sign = req.files["sign"]
        if (note["needsSign"].asInt == 1 && sign == null) throw Reply(400)
        row.addProperty("read", true)
        row.add("answers", JsonObject().apply {
            addProperty("reason", req.opt("reason") ?: "")
            add("options", JsonArray().apply { options.forEach { add(it) } })
        })
        sign?.let { row.addProperty("sign", Base64.getEncoder().encodeToString(it)) }
    }
    post("hideNote") { req ->
        val note = notes().firstOrNull { it["idNote"].asInt == req.int("idNote") && it["idTeacher"].asInt == req.myId } ?: throw Reply(404)
        note.addProperty("hidden", true)
    }
    post("createNote") { req ->
        if (req.me["permission"].asString !in listOf("teacher", "corporate")) throw Reply(403)
        val idClass = req.int("idClass")
        if (satRows("satSubjects").none { it["idClass"].asInt == idClass && it["idTeacher"].asInt == req.myId }) throw Reply(404)
        if (req.str("title").isBlank() || req.str("content").isBlank()) throw Reply(400)
        val date = req.str("date")
        table("notes").add(JsonObject().apply {
            addProperty("idNote", nextId("notes", "idNote"))
            addProperty("idClass", idClass)
            addProperty("idTeacher", req.myId)
            addProperty("title", req.str("title"))
            addProperty("subtitle", req.str("subtitle"))
            addProperty("date", date)
            addProperty("hour", if (date.length >= 16) date.substring(11, 16) else "")
            addProperty("type", req.str("type"))
            addProperty("content", req.str("content"))
            add("options", JsonArray().apply { req.indexed("options").forEach { add(it[""]) } })
            addProperty("needsSign", req.int("needsSign"))
            addProperty("hidden", false)
        })
    }
}
