// Stub backend (see StubServer.kt): exams, homework, marks and achievements (area H). Exams and
// homework belong to a subject of a class (see AttendanceRoutes.kt); the "perf*" collections of
// data/attendance.json hold them, the students' marks and signatures, the school's marks, the
// achievement logos, the achievements and which student has which.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** A subject that the calling teacher teaches. */
private fun StubServer.perfMySubject(req: Req, idSubject: Int) =
    satSubject(idSubject).also { if (it["idTeacher"].asInt != req.myId) throw Reply(403) }

private fun StubServer.perfAchievementJson(achievement: JsonObject) = JsonObject().apply {
    addProperty("idAchievement", achievement["idAchievement"].asInt)
    listOf("title", "description").forEach { addProperty(it, achievement[it].asString) }
    addProperty("image", satRow("perfImages", "idImage", achievement["idImage"].asInt)["image"].asString)
}

private fun StubServer.perfAchievementsOf(idStudent: Int) = JsonArray().apply {
    satRows("perfStudentAchievements").filter { it["idStudent"].asInt == idStudent }
        .forEach { add(perfAchievementJson(satRow("perfAchievements", "idAchievement", it["idAchievement"].asInt))) }
}

/** A student's mark row of an exam or homework, if there is one. */
private fun StubServer.perfMarkRow(table: String, idField: String, id: Int, idStudent: Int) =
    satRows(table).firstOrNull { it[idField].asInt == id && it["idStudent"].asInt == idStudent }

private fun StubServer.perfMarkRowOrNew(table: String, idField: String, id: Int, idStudent: Int) =
    perfMarkRow(table, idField, id, idStudent) ?: JsonObject().apply {
        addProperty(idField, id)
        addProperty("idStudent", idStudent)
        addProperty("mark", "")
        table(table).add(this)
    }

/** The exams or homework of these subjects, by date. */
private fun StubServer.perfItems(table: String, subjects: List<JsonObject>) =
    satRows(table).filter { item -> subjects.any { it["idSubject"].asInt == item["idSubject"].asInt } }.sortedBy { it["created"].asString }

/**
 * Creates (id 0, in one of the teacher's subjects) or updates an exam or homework, then the marks of
 * its class's students; a mark that is not one of the school's marks means none.
 */
private fun StubServer.perfSave(req: Req, table: String, idField: String, marksTable: String, fields: List<String>) {
    if (req.str("title").isBlank()) throw Reply(400)
    val id = req.int(idField)
    val subject = if (id == 0) perfMySubject(req, req.int("idSubject")) else perfMySubject(req, satRow(table, idField, id)["idSubject"].asInt)
    val inClass = satClassStudents(subject["idClass"].asInt).map { it["idStudent"].asInt }
    val marks = req.indexed("students").map { (it["idStudent"]?.toIntOrNull() ?: 0) to (it["mark"] ?: "") }
    if (marks.any { it.first !in inClass }) throw Reply(400)
    val item = if (id != 0) satRow(table, idField, id) else JsonObject().apply {
        addProperty(idField, nextId(table, idField))
        addProperty("idSubject", subject["idSubject"].asInt)
        addProperty("created", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
        table(table).add(this)
    }
    fields.forEach { item.addProperty(it, req.str(it)) }
    val known = table("perfMarks").map { it.asString }
    marks.forEach { (idStudent, mark) ->
        perfMarkRowOrNew(marksTable, idField, item[idField].asInt, idStudent).addProperty("mark", if (mark in known) mark else "")
    }
}

/** An exam or homework with the mark of each student of the class (StudentExam, StudentHomework). */
private fun StubServer.perfClassItem(item: JsonObject, idField: String, marksTable: String, students: List<JsonObject>, fields: List<String>) =
    JsonObject().apply {
        addProperty(idField, item[idField].asInt)
        fields.forEach { addProperty(it, item[it].asString) }
        addProperty("subject", satSubject(item["idSubject"].asInt)["subject"].asString)
        add("students", JsonArray().apply {
            students.forEach { student ->
                add(JsonObject().apply {
                    addProperty("idStudent", student["idStudent"].asInt)
                    listOf("name", "surname1").forEach { addProperty(it, student[it].asString) }
                    addProperty("mark", perfMarkRow(marksTable, idField, item[idField].asInt, student["idStudent"].asInt)?.get("mark")?.asString ?: "")
                })
            }
        })
    }

/** A child's subject; a subject of another class is unknown to the child. */
private fun StubServer.perfChildSubject(student: JsonObject, idSubject: Int) =
    satSubject(idSubject).also { if (it["idClass"].asInt != student["idClass"].asInt) throw Reply(404) }

fun StubServer.performanceRoutes() {
    get("getMarks") { table("perfMarks") }
    get("getSubjects/idClass/{idClass}") { req ->
        satClassSubjects(req.int("idClass")).filter { it["idTeacher"].asInt == req.myId }.map { satSubjectJson(it) }
    }
    post("getMySubjectByStudent") { req -> satClassSubjects(satMyChild(req, req.int("idStudent"))["idClass"].asInt).map { satSubjectJson(it) } }
    // The classes a teacher teaches (performance, health and notes list them), each as one of its
    // lessons with the class's students.
    get("getClasses") { req ->
        val mine = satRows("satSubjects").filter { it["idTeacher"].asInt == req.myId }
        mine.map { it["idClass"].asInt }.distinct().map { idClass ->
            val subject = mine.first { it["idClass"].asInt == idClass }
            satLessonJson(satRows("satTimetable").first { it["idSubject"].asInt == subject["idSubject"].asInt }, subject)
        }
    }
    // A class as its teacher sees it: the exams and homework of the teacher's subjects with every
    // student's mark, the students with their achievements, and the school's achievements and logos.
    post("getPerformanceTeacher") { req ->
        val idClass = req.int("idClass")
        val subjects = satClassSubjects(idClass).filter { it["idTeacher"].asInt == req.myId }
        if (subjects.isEmpty()) throw Reply(404)
        val students = satClassStudents(idClass)
        JsonObject().apply {
            addProperty("idStudent", req.myId)
            listOf("name", "surname1").forEach { addProperty(it, req.me[it].asString) }
            add("achievements", JsonArray().apply { satRows("perfAchievements").forEach { add(perfAchievementJson(it)) } })
            add("images", table("perfImages").deepCopy())
            add("exams", JsonArray().apply {
                perfItems("perfExams", subjects).forEach { add(perfClassItem(it, "idExam", "perfExamMarks", students, listOf("title", "created"))) }
            })
            add("homework", JsonArray().apply {
                perfItems("perfHomework", subjects).forEach {
                    add(perfClassItem(it, "idHomework", "perfHomeworkMarks", students, listOf("title", "created", "description")))
                }
            })
            add("students", JsonArray().apply {
                students.forEach { student ->
                    add(JsonObject().apply {
                        addProperty("idStudent", student["idStudent"].asInt)
                        listOf("name", "surname1").forEach { addProperty(it, student[it].asString) }
                        add("achievements", perfAchievementsOf(student["idStudent"].asInt))
                        addProperty("mark", "")
                    })
                }
            })
        }
    }
    post("createUpdateExam") { req -> perfSave(req, "perfExams", "idExam", "perfExamMarks", listOf("title")) }
    post("createUpdateHomework") { req -> perfSave(req, "perfHomework", "idHomework", "perfHomeworkMarks", listOf("title", "description")) }
    post("createAchievement") { req ->
        if (req.me["permission"].asString != "teacher") throw Reply(403)
        if (req.str("title").isBlank() || req.str("description").isBlank()) throw Reply(400)
        val idImage = satRows("perfImages").firstOrNull { it["idImage"].asInt == req.int("idImage") }?.get("idImage")?.asInt ?: throw Reply(400)
        table("perfAchievements").add(JsonObject().apply {
            addProperty("idAchievement", nextId("perfAchievements", "idAchievement"))
            addProperty("title", req.str("title"))
            addProperty("description", req.str("description"))
            addProperty("idImage", idImage)
        })
    }
    // Assigning what a student already has, or removing what they have not, is refused.
    post("assignAchievement") { req ->
        if (req.me["permission"].asString != "teacher") throw Reply(403)
        val idAchievement = satRow("perfAchievements", "idAchievement", req.int("idAchievement"))["idAchievement"].asInt
        val idStudent = satRow("satStudents", "idStudent", req.int("idStudent"))["idStudent"].asInt
        if (satRows("perfStudentAchievements").any { it["idStudent"].asInt == idStudent && it["idAchievement"].asInt == idAchievement }) throw Reply(410)
        table("perfStudentAchievements").add(JsonObject().apply {
            addProperty("idStudent", idStudent)
            addProperty("idAchievement", idAchievement)
        })
    }
    post("unassignAchievement") { req ->
        if (req.me["permission"].asString != "teacher") throw Reply(403)
        val row = satRows("perfStudentAchievements").firstOrNull {
            it["idStudent"].asInt == req.int("idStudent") && it["idAchievement"].asInt == req.int("idAchievement")
        } ?: throw Reply(404)
        table("perfStudentAchievements").remove(row)
    }
    // A parent's children with their achievements and the exams and homework of their class, each
    // with the child's mark (and signature).
    get("getChildrenPerformance") { req ->
        satRows("satStudents").filter { it["idParent"].asInt == req.myId }.map { student ->
            val id = student["idStudent"].asInt
            val subjects = satClassSubjects(student["idClass"].asInt)
            JsonObject().apply {
                addProperty("idStudent", id)
                listOf("name", "surname1").forEach { addProperty(it, student[it].asString) }
                add("achievements", perfAchievementsOf(id))
                add("exams", JsonArray().apply {
                    perfItems("perfExams", subjects).forEach { exam ->
                        add(JsonObject().apply {
                            addProperty("idExam", exam["idExam"].asInt)
                            listOf("title", "created").forEach { addProperty(it, exam[it].asString) }
                            addProperty("mark", perfMarkRow("perfExamMarks", "idExam", exam["idExam"].asInt, id)?.get("mark")?.asString ?: "")
                        })
                    }
                })
                add("homework", JsonArray().apply {
                    perfItems("perfHomework", subjects).forEach { homework ->
                        val row = perfMarkRow("perfHomeworkMarks", "idHomework", homework["idHomework"].asInt, id)
                        add(JsonObject().apply {
                            addProperty("idHomework", homework["idHomework"].asInt)
                            listOf("title", "created", "description").forEach { addProperty(it, homework[it].asString) }
                            addProperty("sign", row?.get("sign")?.asString ?: "")
                            addProperty("mark", row?.get("mark")?.asString ?: "")
                        })
                    }
                })
            }
        }
    }
    // A parent signs a homework of their child's class; the signature image is kept.
    post("signHomework") { req ->
        val student = satMyChild(req, req.int("idStudent"))
        val homework = satRow("perfHomework", "idHomework", req.int("idHomework"))
        perfChildSubject(student, homework["idSubject"].asInt)
        val id = homework["idHomework"].asInt
        val url = satUpload(req, "sign", "sign_${id}_${student["idStudent"].asInt}.png") ?: throw Reply(400)
        perfMarkRowOrNew("perfHomeworkMarks", "idHomework", id, student["idStudent"].asInt).addProperty("sign", url)
    }
    // A child's homework of a subject: how many there are and are signed, how many are marked, and
    // how often each of the school's marks was given.
    post("getChartPerfomance") { req ->
        val student = satMyChild(req, req.int("idStudent"))
        val subject = perfChildSubject(student, req.int("idSubject"))
        val rows = perfItems("perfHomework", listOf(subject)).map {
            perfMarkRow("perfHomeworkMarks", "idHomework", it["idHomework"].asInt, student["idStudent"].asInt)
        }
        val marked = rows.mapNotNull { it?.get("mark")?.asString }.filter { it != "" }
        JsonObject().apply {
            add("homework", JsonObject().apply {
                addProperty("totalHomeworkWithSign", rows.size)
                addProperty("sign", rows.count { (it?.get("sign")?.asString ?: "") != "" })
                addProperty("totalHomeworkWithNote", marked.size)
                add("notes", JsonArray().apply {
                    table("perfMarks").map { it.asString }.forEach { mark ->
                        val total = marked.count { it == mark }
                        if (total > 0) add(JsonObject().apply { addProperty("mark", mark); addProperty("total", total) })
                    }
                })
            })
        }
    }
}
