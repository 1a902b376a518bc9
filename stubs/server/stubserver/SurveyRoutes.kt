// Stub backend (see StubServer.kt): surveys (area L).
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun StubServer.surveyRoutes() {
    // The surveys of the user's schools, each marked answered once the user has answered it.
    get("get_surveys") { req ->
        val schools = req.me["schools"].asJsonArray.map { it.asJsonObject["idSchool"].asInt }
        table("surveys").map { it.asJsonObject }.filter { it["idSchool"].asInt in schools }.map { survey ->
            survey.deepCopy().apply {
                addProperty("idSurveyAnswered", table("survey_answers").any {
                    it.asJsonObject["idSurvey"].asInt == survey["idSurvey"].asInt && it.asJsonObject["idUserapp"].asInt == req.myId
                })
            }
        }
    }
    // The questions of a survey, one row each, in order.
    post("get_info_surveys") { req ->
        table("survey_questions").filter { it.asJsonObject["idSurvey"].asInt == req.int("idSurvey") }
    }
    // The user's answers, one per question of the survey; they replace any earlier ones.
    post("answerSurvey") { req ->
        val idSurvey = req.int("idSurvey")
        val questions = table("survey_questions").map { it.asJsonObject }.filter { it["idSurvey"].asInt == idSurvey }
        val answers = req.indexed("answers")
        if (questions.isEmpty() || answers.map { it["idAnswer"] }.toSet() != questions.map { it["idAnswer"].asString }.toSet()) throw Reply(410)
        table("survey_answers").removeAll { it.asJsonObject["idSurvey"].asInt == idSurvey && it.asJsonObject["idUserapp"].asInt == req.myId }
        table("survey_answers").add(JsonObject().apply {
            addProperty("idSurvey", idSurvey)
            addProperty("idUserapp", req.myId)
            add("answers", JsonArray().apply {
                answers.forEach { a -> add(JsonObject().apply { a.forEach { (k, v) -> addProperty(k, v) } }) }
            })
        })
    }
}
