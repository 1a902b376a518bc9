/*
 * Mutable serializable data class pairing a route id, a name and an integer type with StopElite
 * entries.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class RouteElite(
        var idRoute: Int,
        var name: String,
        var type: Int,
        var stops: ArrayList<StopElite>
) : Serializable
