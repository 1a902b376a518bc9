/*
 * Serializable booking record holding two addresses, string dates, a status, a symbol and a price.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

data class BookingVTC (
    var idVtcBooking: Int,
    var addressFrom: String,
    var addressTo: String,
    var dateFrom: String,
    var dateTo: String,
    var status: String,
    var symbol: String,
    var price: Double
):Serializable
