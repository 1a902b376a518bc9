/*
 * Immutable serializable data class holding three term prices, a total and an ad hoc price.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class PriceAPIHD(
        val priceTerm1 : Double,
        val priceTerm2 : Double,
        val priceTerm3 : Double,
        val priceTotal : Double,
        val priceAdHoc: Double
) : Serializable
