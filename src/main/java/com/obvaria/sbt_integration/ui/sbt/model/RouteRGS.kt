/*
 * Data class naming a route with its price options; not Serializable, unlike its neighbours.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.util.ArrayList

data class RouteRGS(
    val name: String,
    val optionPriceRGS: ArrayList<OptionPriceRGS>
)
