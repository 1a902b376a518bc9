// Stub backend (see StubServer.kt): attendance and excuses (area G). The school's classes, students,
// subjects (one per class and teacher), timetable, attendance symbols, started lessons, attendance
// marks and excuses are the "sat*" collections of data/attendance.json.
package stubserver

import com.obvaria.sbt_integration.BuildConfig
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import java.util.Base64

internal fun StubServer.satRows(table: String): List<JsonObject> = table(table).map { it.asJsonObject }

/** The row of a collection with this id; an unknown id is answered 404. */
internal fun StubServer.satRow(table: String, field: String, id: Int): JsonObject =
    satRows(table).firstOrNull { it[field].asInt == id } ?: throw Reply(404)

internal fun StubServer.satSubject(idSubject: Int) = satRow("satSubjects", "idSubject", idSubject)

internal fun StubServer.satClassSubjects(idClass: Int) = satRows("satSubjects").filter { it["idClass"].asInt == idClass }

internal fun StubServer.satClassStudents(idClass: Int) = satRows("satStudents").filter { it["idClass"].asInt == idClass }

/** A child of the caller; anybody else's child is refused. */
internal fun StubServer.satMyChild(req: Req, idStudent: Int): JsonObject =
    satRow("satStudents", "idStudent", idStudent).also { if (it["idParent"].asInt != req.myId) throw Reply(403) }

private fun StubServer.satLessonSubject(idSubjectTimetable: Int) =
    satSubject(satRow("satTimetable", "idSubjectTimetable", idSubjectTimetable)["idSubject"].asInt)

/** A subject as the app reads it (Subject): its teacher's name, and the time and state of a lesson. */
internal fun StubServer.satSubjectJson(subject: JsonObject, time: String = "", status: String = "") = JsonObject().apply {
    val teacher = satRow("satTeachers", "idTeacher", subject["idTeacher"].asInt)
    addProperty("idSubject", subject["idSubject"].asInt)
    addProperty("name", teacher["name"].asString)
    addProperty("subject", subject["subject"].asString)
    addProperty("time", time)
    addProperty("surname1", teacher["surname1"].asString)
    addProperty("status", status)
}

/** The timetable rows of these subjects on a date, each with its subject, by time. */
private fun StubServer.satLessonsOn(date: LocalDate, subjects: List<JsonObject>): List<Pair<JsonObject, JsonObject>> {
    val byId = subjects.associateBy { it["idSubject"].asInt }
    return satRows("satTimetable")
        .filter { t -> byId.containsKey(t["idSubject"].asInt) && t["weekdays"].asJsonArray.any { it.asInt == date.dayOfWeek.value } }
        .map { it to byId.getValue(it["idSubject"].asInt) }
        .sortedBy { it.first["time"].asString }
}

private fun StubServer.satMark(idSubjectTimetable: Int, date: String, idStudent: Int) = satRows("satAttendance").firstOrNull {
    it["idSubjectTimetable"].asInt == idSubjectTimetable && it["date"].asString == date && it["idStudent"].asInt == idStudent
}

/**
 * A lesson of today as the app reads it (SubjectTeacher): whether it started, and each student of
 * the class with today's mark, or the first symbol (present) while none was taken.
 */
internal fun StubServer.satLessonJson(lesson: JsonObject, subject: JsonObject) = JsonObject().apply {
    val id = lesson["idSubjectTimetable"].asInt
    val date = LocalDate.now().toString()
    val symbols = satRows("satSymbols")
    addProperty("idSubjectTimetable", id)
    addProperty("subject", subject["subject"].asString)
    addProperty("idClass", subject["idClass"].asInt)
    addProperty("className", satRow("satClasses", "idClass", subject["idClass"].asInt)["className"].asString)
    addProperty("time", lesson["time"].asString)
    addProperty("started", satRows("satLessons").any { it["idSubjectTimetable"].asInt == id && it["date"].asString == date })
    add("students", JsonArray().apply {
        satClassStudents(subject["idClass"].asInt).forEach { student ->
            val mark = satMark(id, date, student["idStudent"].asInt)
            val symbol = symbols.firstOrNull { it["idAttendanceSymbol"].asInt == mark?.get("idAttendanceSymbol")?.asInt } ?: symbols.first()
            add(JsonObject().apply {
                addProperty("idStudent", student["idStudent"].asInt)
                addProperty("name", student["name"].asString)
                addProperty("surname1", student["surname1"].asString)
                addProperty("status", mark?.get("status")?.asString ?: symbol["status"].asString)
                addProperty("reason", mark?.get("reason")?.asString ?: "")
                addProperty("nfc", student["nfc"].asString)
                add("attendanceStatusSymbol", symbol.deepCopy())
            })
        }
    })
}

/** An excuse as the app reads it (Excuse): with its lesson's subject and time and the student's name. */
private fun StubServer.satExcuseJson(excuse: JsonObject) = JsonObject().apply {
    val lesson = satRow("satTimetable", "idSubjectTimetable", excuse["idSubjectTimetable"].asInt)
    val student = satRow("satStudents", "idStudent", excuse["idStudent"].asInt)
    listOf("idExcuse", "idStudent").forEach { addProperty(it, excuse[it].asInt) }
    listOf("date", "message", "type", "file1", "file2", "image1", "image2").forEach { addProperty(it, excuse[it].asString) }
    addProperty("subject", satSubject(lesson["idSubject"].asInt)["subject"].asString)
    addProperty("time", lesson["time"].asString)
    addProperty("name", student["name"].asString)
    addProperty("surname1", student["surname1"].asString)
}

/** Today's lessons of these subjects, their excuses, and the school's classes and symbols (Schedule). */
private fun StubServer.satSchedule(subjects: List<JsonObject>) = JsonObject().apply {
    add("subjects", JsonArray().apply { satLessonsOn(LocalDate.now(), subjects).forEach { (lesson, subject) -> add(satLessonJson(lesson, subject)) } })
    val ids = subjects.map { it["idSubject"].asInt }
    add("excuses", JsonArray().apply {
        satRows("satExcuses").filter { satLessonSubject(it["idSubjectTimetable"].asInt)["idSubject"].asInt in ids }.forEach { add(satExcuseJson(it)) }
    })
    add("classes", table("satClasses").deepCopy())
    add("symbols", table("satSymbols").deepCopy())
}

/** Keeps an uploaded file in "uploads", where the server serves it, and returns its address; null when the part came empty. */
internal fun StubServer.satUpload(req: Req, part: String, name: String): String? {
    val bytes = req.files[part] ?: return null
    table("uploads").add(JsonObject().apply {
        addProperty("name", name)
        addProperty("idUserapp", req.myId)
        addProperty("data", Base64.getEncoder().encodeToString(bytes))
    })
    return "${BuildConfig.API_URL}uploads/$name"
}

/** The message and the sent attachments of an excuse, which then waits for the teacher. */
private fun StubServer.satSendExcuse(req: Req, excuses: List<JsonObject>) {
    val message = req.str("message")
    if (message.isBlank()) throw Reply(400)
    val files = listOf("image1" to "jpg", "image2" to "jpg", "file1" to "pdf", "file2" to "pdf").mapNotNull { (slot, ext) ->
        satUpload(req, slot, "excuse_${table("uploads").size() + 1}_$slot.$ext")?.let { slot to it }
    }
    excuses.forEach { excuse ->
        excuse.addProperty("message", message)
        excuse.addProperty("type", "sent")
        files.forEach { (slot, url) -> excuse.addProperty(slot, url) }
    }
}

private fun dateOf(req: Req): LocalDate = runCatching { LocalDate.parse(req.str("date")) }.getOrElse { throw Reply(400) }

/**
 * Saves the posted marks of a lesson for today. An absence asks the parent for an excuse ("pending")
 * unless there is one already; a mark that is no longer an absence withdraws that request.
 */
private fun StubServer.satSaveAttendance(req: Req, idSubjectTimetable: Int, date: String) {
    val inClass = satClassStudents(satLessonSubject(idSubjectTimetable)["idClass"].asInt).map { it["idStudent"].asInt }
    val rows = req.indexed("students")
    if (rows.any { it["idStudent"]?.toIntOrNull() !in inClass || it["status"].isNullOrEmpty() }) throw Reply(400)
    rows.forEach { row ->
        val idStudent = row.getValue("idStudent").toInt()
        val status = row.getValue("status")
        table("satAttendance").remove(satMark(idSubjectTimetable, date, idStudent))
        table("satAttendance").add(JsonObject().apply {
            addProperty("idSubjectTimetable", idSubjectTimetable)
            addProperty("date", date)
            addProperty("idStudent", idStudent)
            addProperty("status", status)
            addProperty("reason", row["reason"] ?: "")
            addProperty("idAttendanceSymbol", row["idAttendanceSymbol"]?.toIntOrNull() ?: 0)
        })
        val excuse = satRows("satExcuses").firstOrNull {
            it["idStudent"].asInt == idStudent && it["idSubjectTimetable"].asInt == idSubjectTimetable && it["date"].asString == date
        }
        if (status == "absent" && excuse == null) table("satExcuses").add(satNewExcuse(idStudent, idSubjectTimetable, date, "pending"))
        else if (status != "absent" && excuse?.get("type")?.asString == "pending") table("satExcuses").remove(excuse)
    }
}

private fun StubServer.satNewExcuse(idStudent: Int, idSubjectTimetable: Int, date: String, type: String) = JsonObject().apply {
    addProperty("idExcuse", nextId("satExcuses", "idExcuse"))
    addProperty("idStudent", idStudent)
    addProperty("idSubjectTimetable", idSubjectTimetable)
    addProperty("date", date)
    addProperty("message", "")
    addProperty("type", type)
    listOf("file1", "file2", "image1", "image2", "reason").forEach { addProperty(it, "") }
    add("readBy", JsonArray())
}

private fun isTeacher(req: Req) = req.me["permission"].asString == "teacher"

fun StubServer.attendanceRoutes() {
    // A parent's children, each with today's lessons and their marks, and the child's excuses.
    get("getChildrenSat") { req ->
        val today = LocalDate.now()
        satRows("satStudents").filter { it["idParent"].asInt == req.myId }.map { student ->
            val id = student["idStudent"].asInt
            JsonObject().apply {
                addProperty("idStudent", id)
                listOf("name", "surname1", "surname2").forEach { addProperty(it, student[it].asString) }
                add("subjects", JsonArray().apply {
                    satLessonsOn(today, satClassSubjects(student["idClass"].asInt)).forEach { (lesson, subject) ->
                        val mark = satMark(lesson["idSubjectTimetable"].asInt, today.toString(), id)
                        add(satSubjectJson(subject, lesson["time"].asString, mark?.get("status")?.asString ?: ""))
                    }
                })
                add("excuses", JsonArray().apply { satRows("satExcuses").filter { it["idStudent"].asInt == id }.forEach { add(satExcuseJson(it)) } })
            }
        }
    }
    // A teacher's lessons of today and the excuses of their subjects.
    get("getSubjectsAndExcuses") { req -> satSchedule(satRows("satSubjects").filter { it["idTeacher"].asInt == req.myId }) }
    post("getClass") { req ->
        if (!isTeacher(req)) throw Reply(403)
        val idClass = satRow("satClasses", "idClass", req.int("idClass"))["idClass"].asInt
        satSchedule(satClassSubjects(idClass))
    }
    post("getStudentSubjectDate") { req ->
        val student = satMyChild(req, req.int("idStudent"))
        satLessonsOn(dateOf(req), satClassSubjects(student["idClass"].asInt)).map { (lesson, subject) ->
            JsonObject().apply {
                addProperty("idSubjectTimetable", lesson["idSubjectTimetable"].asInt)
                addProperty("subject", subject["subject"].asString)
                addProperty("check", false)
            }
        }
    }
    // An excuse in advance: one per chosen lesson of that date; a lesson's pending request is answered by it.
    post("newExcuse") { req ->
        val student = satMyChild(req, req.int("idStudent"))
        val date = dateOf(req)
        val lessons = req.fields.keys.filter { it.startsWith("subjects[") }.map { req.int(it) }.distinct()
        val ofDate = satLessonsOn(date, satClassSubjects(student["idClass"].asInt)).map { it.first["idSubjectTimetable"].asInt }
        if (lessons.isEmpty() || !ofDate.containsAll(lessons) || req.str("message").isBlank()) throw Reply(400)
        val id = student["idStudent"].asInt
        val existing = lessons.map { lesson ->
            satRows("satExcuses").firstOrNull { it["idStudent"].asInt == id && it["idSubjectTimetable"].asInt == lesson && it["date"].asString == date.toString() }
        }
        if (existing.any { it != null && it["type"].asString != "pending" }) throw Reply(410)
        satSendExcuse(req, lessons.zip(existing).map { (lesson, excuse) ->
            excuse ?: satNewExcuse(id, lesson, date.toString(), "pending").also { table("satExcuses").add(it) }
        })
    }
    // Only a pending excuse (one the school asked for) takes the parent's message and files.
    post("updateExcuse") { req ->
        val excuse = satRow("satExcuses", "idExcuse", req.int("idExcuse"))
        satMyChild(req, excuse["idStudent"].asInt)
        if (excuse["type"].asString != "pending") throw Reply(410)
        satSendExcuse(req, listOf(excuse))
    }
    post("readExcuse") { req ->
        val excuse = satRow("satExcuses", "idExcuse", req.int("idExcuse"))
        if (!isTeacher(req)) satMyChild(req, excuse["idStudent"].asInt)
        val readBy = excuse["readBy"].asJsonArray
        if (readBy.none { it.asInt == req.myId }) readBy.add(req.myId)
    }
    // A teacher accepts a sent excuse, or rejects it with a reason.
    post("validateExcuse") { req ->
        if (!isTeacher(req)) throw Reply(403)
        val excuse = satRow("satExcuses", "idExcuse", req.int("idExcuse"))
        val status = req.str("status")
        if (status !in listOf("accepted", "rejected") || (status == "rejected" && req.str("reason").isBlank())) throw Reply(400)
        if (excuse["type"].asString != "sent") throw Reply(410)
        excuse.addProperty("type", status)
        excuse.addProperty("reason", req.str("reason"))
    }
    // Starting a lesson today saves its first marks; a lesson started again starts anew.
    post("startLesson") { req ->
        if (!isTeacher(req)) throw Reply(403)
        val id = satRow("satTimetable", "idSubjectTimetable", req.int("idSubjectTimetable"))["idSubjectTimetable"].asInt
        val date = LocalDate.now().toString()
        satSaveAttendance(req, id, date)
        table("satLessons").removeAll { it.asJsonObject["idSubjectTimetable"].asInt == id && it.asJsonObject["date"].asString == date }
        table("satLessons").add(JsonObject().apply {
            addProperty("idSubjectTimetable", id)
            addProperty("date", date)
            addProperty("dateStart", req.str("dateStart"))
            addProperty("idTeacher", req.myId)
        })
    }
    post("updateLessonAttendance") { req ->
        if (!isTeacher(req)) throw Reply(403)
        val id = req.int("idSubjectTimetable")
        val date = LocalDate.now().toString()
        if (satRows("satLessons").none { it["idSubjectTimetable"].asInt == id && it["date"].asString == date }) throw Reply(410)
        satSaveAttendance(req, id, date)
    }
    // A child's marks counted today, overall, by subject of the class, and for each of the last 14 days.
    post("getChartSAT") { req ->
        val student = satMyChild(req, req.int("idStudent"))
        val marks = satRows("satAttendance").filter { it["idStudent"].asInt == student["idStudent"].asInt }
        val today = LocalDate.now()
        val subjects = satClassSubjects(student["idClass"].asInt)
        val lessonsToday = satLessonsOn(today, subjects).size
        fun counted(subject: String, date: String, rows: List<JsonObject>) = JsonObject().apply {
            addProperty("subject", subject)
            listOf("present", "absent", "other", "late").forEach { s -> addProperty(s, rows.count { it["status"].asString == s }) }
            addProperty("date", date)
            addProperty("totalClassesToday", lessonsToday)
        }
        JsonObject().apply {
            add("today", counted("", today.toString(), marks.filter { it["date"].asString == today.toString() }))
            add("subjects", JsonArray().apply {
                subjects.forEach { s ->
                    add(counted(s["subject"].asString, "", marks.filter { satLessonSubject(it["idSubjectTimetable"].asInt) == s }))
                }
            })
            add("twoWeeks", JsonArray().apply {
                (13 downTo 0).map { today.minusDays(it.toLong()).toString() }.forEach { d -> add(counted("", d, marks.filter { it["date"].asString == d })) }
            })
            add("global", counted("", "", marks))
        }
    }
}
