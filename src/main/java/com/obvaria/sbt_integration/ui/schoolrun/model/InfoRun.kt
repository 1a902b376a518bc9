/*
 * Summarises a run; driveSetting may be null, and the passengers list can be replaced after
 * construction.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class InfoRun (
    val requests: Int,
    var passengers : ArrayList<Passenger>,
    val driveSetting: DriveSetting?,
    val isRouteStarted: Boolean,
    val isNewMessage : Int,
): Serializable
