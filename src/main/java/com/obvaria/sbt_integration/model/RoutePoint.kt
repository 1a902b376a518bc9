/*
 * Describes a route by id and name, with one latitude/longitude pair, a radius and its stops.
 * Serializing it requires Stop to be Serializable as well.
 */
package com.obvaria.sbt_integration.model

import com.obvaria.sbt_integration.ui.sbt.model.Stop
import java.io.Serializable
import java.util.ArrayList

class RoutePoint(
    val idRoute: Int,
    val name: String,
    val radius: Int,
    val latitude: Double,
    val longitude: Double,
    val stops: ArrayList<Stop>
) : Serializable
