/*
 * Plain class that copies its constructor parameters into read-only properties; it is not a data
 * class, so equality is by reference.
 */
package com.obvaria.sbt_integration.ui.sbt.model

class Route(
     name: String,
    type: String,
     idRoute: Int,
     color: String,
    stops : List<Stop>,
    choosenRoute : Boolean
) {
    val name = name
    val type = type
    val idRoute = idRoute
    val color = color
    val stops = stops
    val choosenRoute = choosenRoute
}
