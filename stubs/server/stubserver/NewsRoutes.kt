// Stub backend (see StubServer.kt): news, likes, the photo gallery and coach whispers (area J).
package stubserver

import com.google.gson.JsonObject

fun StubServer.newsRoutes() {
    fun likes(idNews: Int) = table("newsLikes").map { it.asJsonObject }.filter { it["idNews"].asInt == idNews }

    get("news") { req ->
        table("news").map { it.asJsonObject }.sortedByDescending { it["date"].asString }.map { news ->
            news.deepCopy().apply {
                val likes = likes(news["idNews"].asInt)
                addProperty("likes", likes.size)
                addProperty("userLike", likes.any { it["idUserapp"].asInt == req.myId })
            }
        }
    }
    // A like of one's own is taken back; otherwise it is added.
    post("like") { req ->
        val idNews = req.int("idNews")
        if (table("news").none { it.asJsonObject["idNews"].asInt == idNews }) throw Reply(404)
        val mine = likes(idNews).firstOrNull { it["idUserapp"].asInt == req.myId }
        if (mine != null) table("newsLikes").remove(mine)
        else table("newsLikes").add(JsonObject().apply { addProperty("idNews", idNews); addProperty("idUserapp", req.myId) })
    }
    get("gallery") { table("gallery") }
    post("sendCoachWhisper") { req ->
        if (req.str("info").isBlank()) throw Reply(400)
        table("coachWhispers").add(JsonObject().apply {
            listOf("name", "route", "stop", "info").forEach { addProperty(it, req.str(it)) }
        })
    }
}
