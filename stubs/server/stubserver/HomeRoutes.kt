// Stub backend (see StubServer.kt): the home hub, the calendar, payments and cards (areas B and F).
// Billing is not rebuilt: a saved card is checked, and every payment is then answered as declined
// (402). Only a test may make one pass, by registering its own "pay" route.
package stubserver

import com.google.gson.JsonObject

fun StubServer.homeRoutes() {
    get("events") { table("events") }

    fun myCards(req: Req) = table("cards").map { it.asJsonObject }.filter { it["idUserapp"].asInt == req.myId }

    get("card") { req ->
        myCards(req).map { card -> card.deepCopy().apply { remove("idUserapp"); remove("idCard") } }
    }
    // The app sends a new card as "number|month|year"; only its last four digits are kept.
    post("card") { req ->
        val parts = req.str("cardToken").split("|")
        val number = parts[0]
        val month = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val year = parts.getOrNull(2)?.toIntOrNull() ?: 0
        if (parts.size != 3 || number.length !in 12..19 || !number.all { it.isDigit() } || month !in 1..12 || year < 1000) throw Reply(400)
        val idCard = nextId("cards", "idCard")
        val card = JsonObject().apply {
            addProperty("idCard", idCard)
            addProperty("id", "card_$idCard")
            addProperty("idUserapp", req.myId)
            addProperty("last4", number.takeLast(4))
            addProperty("exp_month", month)
            addProperty("exp_year", year)
            addProperty("brand", when (number[0]) { '4' -> "Visa"; '5' -> "MasterCard"; '3' -> "Amex"; else -> "Card" })
        }
        table("cards").add(card)
        mapOf("idCard" to "card_$idCard")
    }
    post("delete_card") { req ->
        val card = myCards(req).firstOrNull { it["id"].asString == req.str("cardToken") } ?: throw Reply(404)
        table("cards").remove(card)
        Unit
    }
    post("pay") { req ->
        myCards(req).firstOrNull { it["id"].asString == req.str("cardToken") } ?: throw Reply(404)
        throw Reply(402)
    }
}
