/*
 * Mutable serializable data class pairing a stop's id and name with a Double price.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class StopElite(
    var idStop: Int,
    var stop: String,
    var price: Double
): Serializable
