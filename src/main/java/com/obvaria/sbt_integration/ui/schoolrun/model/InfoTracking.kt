/*
 * Collects drivers, children and last stops; only the children list can be reassigned.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class InfoTracking(
    val drivers: ArrayList<DriverInfo>,
    var childs: ArrayList<ChildRun>,
    val lastsStops: ArrayList<StopRun>
): Serializable
