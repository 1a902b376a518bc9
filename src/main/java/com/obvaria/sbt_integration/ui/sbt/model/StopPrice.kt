/*
 * Mutable serializable data class holding a stop's id, name, expected time, price and radlett
 * value.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class StopPrice(
    var idStop: Int,
    var stop: String,
    var timeExpected: String,
    var price: Double,
    var radlett: Int,
):
    Serializable
