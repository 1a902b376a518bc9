/*
 * Mutable serializable record tying a route's id and name to its booking stops and optional type.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable
import java.util.ArrayList

data class RoutePriceHD(
    var idRoute: Int,
    var route: String,
    var stops: ArrayList<StopHDBooking>,
    var type: Int?
): Serializable
