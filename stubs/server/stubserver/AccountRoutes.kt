// Stub backend (see StubServer.kt): logging in and out, the session, the account (sign-up, passwords,
// username, profile, notification settings), the FAQ and the notifications panel.
package stubserver

import com.obvaria.sbt_integration.BuildConfig
import com.google.gson.JsonObject
import java.security.MessageDigest
import kotlin.random.Random

/** What the app reads of a user: the stored user without its password. */
fun StubServer.loginOf(user: JsonObject, token: String): JsonObject =
    user.deepCopy().apply { remove("username"); remove("password"); remove("validated"); addProperty("token", token) }

/** The SHA-1 of a password, as the app sends it: lower-case hex. */
fun sha1(text: String): String =
    MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** No mail leaves this machine: a sent e-mail is kept in the table "mails", the inbox that a test reads. */
fun StubServer.sendMail(to: String, subject: String, text: String) {
    table("mails").add(JsonObject().apply { addProperty("to", to); addProperty("subject", subject); addProperty("text", text) })
}

private fun StubServer.userNamed(username: String): JsonObject? =
    users().firstOrNull { it["username"].asString.equals(username, ignoreCase = true) }

private fun isEmail(text: String) = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(text)

/** Makes a code for the address and the purpose ("signUp", "password"), mails it, and keeps it to check. */
private fun StubServer.mailCode(email: String, purpose: String) {
    val code = Random.nextInt(100000, 1000000).toString()
    table("codes").removeAll { it.asJsonObject["email"].asString == email && it.asJsonObject["purpose"].asString == purpose }
    table("codes").add(JsonObject().apply { addProperty("email", email); addProperty("purpose", purpose); addProperty("code", code) })
    sendMail(email, "Your code", "Your code is $code")
}

/** Whether the code is the one mailed to the address for the purpose; a right code is used up. */
private fun StubServer.useCode(email: String, purpose: String, code: String): Boolean =
    table("codes").removeAll {
        it.asJsonObject["email"].asString == email && it.asJsonObject["purpose"].asString == purpose && it.asJsonObject["code"].asString == code
    }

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

    route("POST", "generateFirstTimePasswordBSG", public = true) { req ->
        val user = userNamed(req.str("email")) ?: throw Reply(411)
        if (user["firstLogin"].asInt == 0) throw Reply(413)
        val password = Random.nextInt(10000000, 100000000).toString()
        user.addProperty("password", sha1(password))
        sendMail(req.str("email"), "Your one-time password", "Your password is $password")
    }
    route("POST", "generateCodeSr", public = true) { req ->
        val email = req.str("email")
        if (!isEmail(email) || userNamed(email) != null) throw Reply(410)
        mailCode(email, "signUp")
    }
    route("POST", "signInSr", public = true) { req ->
        val email = req.str("email")
        if (userNamed(email) != null || !useCode(email, "signUp", req.str("code"))) throw Reply(410)
        val idSchool = req.int("idSchool")
        // a new parent of the school, with the modules of the school's parents
        val template = users().firstOrNull { u ->
            u["permission"].asString == "user" && u["schools"].asJsonArray.any { it.asJsonObject["idSchool"].asInt == idSchool }
        } ?: throw Reply(410)
        val id = nextId("users", "idUserapp")
        table("users").add(template.deepCopy().apply {
            addProperty("idUserapp", id)
            addProperty("username", email)
            addProperty("password", req.str("password"))
            addProperty("name", req.str("name"))
            addProperty("surname1", "")
            addProperty("surname2", "")
            addProperty("img", "${BuildConfig.API_URL}files/user.png")
            addProperty("firstLogin", 0)
            addProperty("credit", 0.0)
            addProperty("validated", true)
            remove("email")
        })
    }
    route("POST", "generateCodeForgotPassword", public = true) { req ->
        val username = req.str("username")
        userNamed(username) ?: throw Reply(412)
        if (!isEmail(username)) throw Reply(413)
        mailCode(username, "password")
    }
    route("POST", "checkCodeForgotPassword", public = true) { req ->
        val user = userNamed(req.str("username")) ?: throw Reply(412)
        if (!useCode(req.str("username"), "password", req.str("code"))) throw Reply(413)
        user.addProperty("password", req.str("password"))
    }
    route("POST", "forgotUsernameBSG", public = true) { req ->
        val email = req.str("email")
        users().filter { (it["email"] ?: it["username"]).asString.equals(email, ignoreCase = true) }
            .forEach { sendMail(email, "Your username", "Your username is ${it["username"].asString}") }
    }
    post("updateUserapp") { req ->
        if (req.str("password").isNotEmpty()) req.me.addProperty("password", req.str("password"))
        listOf("name", "surname1", "surname2").forEach { req.me.addProperty(it, req.str(it)) }
    }
    post("updateUserappImg") { req ->
        req.me.addProperty("img", satUpload(req, "file", "user_${req.myId}_${table("uploads").size() + 1}.jpg") ?: throw Reply(400))
        JsonObject().apply { add("img", req.me["img"]) }
    }
    post("updateUserappNotificationsSettingsParent") { req ->
        listOf("moduleBusTrackerNotifications", "moduleAttendanceTrackerNotifications", "moduleNewsTrakcerNotifications", "moduleNotesTrackerNotifications")
            .forEach { field -> req.opt(field)?.let { req.me.addProperty(field, it.toInt()) } }
    }
    mapOf(
        "toggleChildStateChangeNotifications" to "childStateChangeNotification",
        "toggleDestinationNotifications" to "destinationNotifications",
        "toggleOneStopAwayNotifications" to "oneStopNotifications",
        "toggleRouteStartNotifications" to "routeStartNotifications"
    ).forEach { (path, field) -> post(path) { req -> req.me.addProperty(field, req.int("status")) } }
    get("getFaq") { table("faq") }
}
