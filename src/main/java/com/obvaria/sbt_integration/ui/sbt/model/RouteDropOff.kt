/*
 * Read-only holder of route, bus and drop-off ids, with start and end dates kept as strings.
 */
package com.obvaria.sbt_integration.ui.sbt.model

class RouteDropOff(
    val route: String,
    val idRoute: Int,
    val idBus: Int,
    val dateStart: String,
    val dateEnd: String,
    val idDropoff: Int
)
