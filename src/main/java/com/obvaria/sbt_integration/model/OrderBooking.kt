/*
 * Describes one booking order for a child at a stop on a route. Only price, currency and
 * currencySymbol are var, so only they can change after construction.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

class OrderBooking(
    val idStop: Int,
    val idRoute: Int,
    val idStudent: Int,
    val typeDate: String,
    val weekDays: String,
    val route: String,
    val stop: String,
    val child: String,
    var price: Double,
    val date: String,
    val postcode: String,
    var currency: String,
    var currencySymbol: String
) : Serializable
