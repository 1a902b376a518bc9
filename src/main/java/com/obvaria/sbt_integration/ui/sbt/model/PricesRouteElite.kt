/*
 * Mutable serializable data class pairing a route name with integer normalDual and standardPremium
 * fields, a zone, and yearly, term and monthly prices.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class PricesRouteElite(
        var route: String,
        var normalDual: Int,
        var standardPremium: Int,
        var zone: Double,
        var priceYear: Double,
        var priceTerm: Double,
        var priceMonth: Double
) : Serializable
