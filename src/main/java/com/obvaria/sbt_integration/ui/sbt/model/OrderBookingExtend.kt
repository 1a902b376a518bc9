/*
 * Mutable serializable data class that groups a list of OrderBooking entries with route, option,
 * price and schedule strings.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import com.obvaria.sbt_integration.model.OrderBooking
import java.io.Serializable

data class OrderBookingExtend(
    var orders: ArrayList<OrderBooking>,
    var route: String,
    var option: String,
    var price: Double,
    var typeRoute: String,
    var days: String,
    var shuttlePM: String
) : Serializable
