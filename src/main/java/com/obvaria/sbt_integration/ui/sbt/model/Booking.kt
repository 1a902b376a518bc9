/*
 * Holds one booking's passenger count, flags, dates, prices and currency, with all eighteen fields
 * mutable and serializable.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

/**
 * As a data class, equals and hashCode use every field, so editing one alters the hash; don't
 * mutate instances held as set or map keys.
 */
data class Booking(
    var idBooking: Int,
    var school: String,
    var numPassenger: Int,
    var paid: Int,
    var observation: String,
    var active: Int,
    var type: Int,
    var description: String,
    var dateInbound: String,
    var price: Double,
    var tax: Double,
    var priceTax: Double,
    var subTotal: Double,
    var total: Double,
    var dateOutbound: String,
    var currency: String,
    var currencySymbol: String,
    var token: String
) : Serializable {

}
