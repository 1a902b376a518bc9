/*
 * Immutable serializable stop booking entry that carries its route id and name beside price and
 * expected time.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class StopHDBooking(
    val idStop: Int,
    val stop: String,
    val price: Double,
    val radlett: Int,
    val idRoute: Int,
    val route:  String,
    val expectedTime: String
): Serializable
