/*
 * Describes a stop on a route chosen for booking, with its coordinates and expected time as text.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

class RouteBooking(
    val idStop: Int,
    val idRoute: Int,
    val route: String,
    val stop: String,
    val latitude: Double,
    val longitude: Double,
    val expectedTime: String
) : Serializable
