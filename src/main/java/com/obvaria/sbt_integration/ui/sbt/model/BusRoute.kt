/*
 * Ties a route name and id to a bus id; unlike the other models here, it is not Serializable.
 */
package com.obvaria.sbt_integration.ui.sbt.model

class BusRoute(
    val route: String,
    val idRoute: Int,
    val idBus: Int
) {

}
