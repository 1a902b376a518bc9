/*
 * Links a driver's id and name to their passengers and a route start time.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class DriverInfo(
    val idDriver: Int,
    val nameDriver: String,
    val passengers: ArrayList<Passenger>,
    val startTimeRoute: String
): Serializable
