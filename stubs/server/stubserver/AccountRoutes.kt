// Stub backend (see StubServer.kt): logging in and out, the session, and the notifications panel.
package stubserver

import com.google.gson.JsonObject

/** What the app reads of a user: the stored user without its password. */
fun StubServer.loginOf(user: JsonObject, token: String): JsonObject =
    user.deepCopy().apply { remove("username"); remove("password"); remove("validated"); addProperty("token", token) }

fun StubServer.accountRoutes() {
    route("POST", "login", public = true) { req ->
        val user = users().firstOrNull { it["username"].asString == req.str("username") }
        if (user == null || user["password"].asString != req.str("password")) throw Reply(401)
        if (user["validated"]?.asBoolean == false) throw Reply(411)
        user.addProperty("tokenApp", req.str("token_app"))
        loginOf(user, openSession(user))
    }
    post("is_alive") { req -> loginOf(req.me, openSession(req.me)) }
    post("changePassword") { req ->
        req.me.addProperty("password", req.str("password"))
        req.me.addProperty("firstLogin", 0)
    }
    post("logout") { req ->
        if (req.me["tokenApp"]?.asString == req.str("token_app")) req.me.remove("tokenApp")
    }
    get("notifications/idschool/{idschool}/device/{device}") { req ->
        table("notifications").filter { it.asJsonObject["idUserapp"].asInt == req.myId }
    }
    post("removeNotifications") { req ->
        val module = req.str("module")
        table("notifications").removeAll { n ->
            n.asJsonObject["idUserapp"].asInt == req.myId && (module == "all" || n.asJsonObject["module"].asString == module)
        }
    }
}
