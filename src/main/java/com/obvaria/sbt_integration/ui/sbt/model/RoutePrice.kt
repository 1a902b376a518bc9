/*
 * Serializable data class for a route with StopPrice entries; its integer type may be null.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class RoutePrice (
        var idRoute: Int,
        var route: String,
        var stops: ArrayList<StopPrice>,
        var type : Int?
) : Serializable
